package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' VisibleRegion (the real maps library binds to the Play services app, which cannot run
 * here): the part of the world the map view shows, without tilt or rotation.
 */
public final class VisibleRegion {

	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}
}
