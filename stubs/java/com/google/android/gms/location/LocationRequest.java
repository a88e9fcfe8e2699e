package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' LocationRequest (the real one is handed to the Play services app, which cannot
 * run here). FusedLocationProviderApi asks Android's LocationManager for updates no closer together than the
 * fastest interval set here; the priority picks no provider there, every enabled one reports.
 */
public class LocationRequest {

	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	long fastestInterval;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		return this;
	}

	// LocationManager takes only the least time between updates, which the fastest interval sets.
	public LocationRequest setInterval(long millis) {
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		fastestInterval = millis;
		return this;
	}
}
