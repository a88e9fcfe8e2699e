package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' MarkerOptions (the real maps library binds to the Play services app, which cannot run
 * here).
 */
public final class MarkerOptions {

	LatLng position;
	String title;
	String snippet;
	BitmapDescriptor icon;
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

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	// The plain map view draws no icons, so where an icon is anchored changes nothing here.
	public MarkerOptions anchor(float u, float v) {
		return this;
	}

	public MarkerOptions draggable(boolean draggable) {
		this.draggable = draggable;
		return this;
	}
}
