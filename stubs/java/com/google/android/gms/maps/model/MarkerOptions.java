package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' MarkerOptions (the real maps library binds to the Play services app, which cannot run
 * here).
 */
public final class MarkerOptions {

	LatLng position;
	String title;
	String snippet;
	boolean draggable;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	// The plain map view draws no icons.
	public MarkerOptions icon(BitmapDescriptor icon) {
		return this;
	}

	public MarkerOptions draggable(boolean draggable) {
		this.draggable = draggable;
		return this;
	}
}
