package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' CameraPosition (the real maps library binds to the Play services app, which cannot run
 * here). The plain map view is never tilted or rotated, so tilt and bearing are not kept.
 */
public final class CameraPosition {

	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
		this.target = target;
		this.zoom = zoom;
	}
}
