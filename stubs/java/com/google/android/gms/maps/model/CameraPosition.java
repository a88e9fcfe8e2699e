package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' CameraPosition (the real maps library binds to the Play services app, which cannot run
 * here).
 */
public final class CameraPosition {

	public final LatLng target;
	public final float zoom;
	public final float tilt;
	public final float bearing;

	public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
		this.target = target;
		this.zoom = zoom;
		this.tilt = tilt;
		this.bearing = bearing;
	}
}
