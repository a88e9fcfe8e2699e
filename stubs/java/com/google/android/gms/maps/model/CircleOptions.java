package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' CircleOptions (the real maps library binds to the Play services app, which cannot run
 * here).
 */
public final class CircleOptions {

	LatLng center;
	double radius;
	float strokeWidth = 10;

	public CircleOptions center(LatLng center) {
		this.center = center;
		return this;
	}

	public CircleOptions radius(double radius) {
		this.radius = radius;
		return this;
	}

	public CircleOptions strokeWidth(float width) {
		strokeWidth = width;
		return this;
	}
}
