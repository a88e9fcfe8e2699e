package com.google.android.gms.location;

import android.location.Location;

/**
 * Stand-in for Google Play services' location LocationListener (the real one is served by the Play services app,
 * which cannot run here).
 */
public interface LocationListener {
	void onLocationChanged(Location location);
}
