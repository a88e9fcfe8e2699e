package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' LocationRequest (the real one is handed to the Play services app, which cannot
 * run here). FusedLocationProviderApi asks Android's LocationManager for updates no closer together than the
 * intervals set here; the priority picks no provider there, every enabled one reports.
 */
public class LocationRequest {

	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	long interval = 3600000L;
	long fastestInterval = interval / 6;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		return this;
	}

	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		fastestInterval = millis;
		return this;
	}
}
