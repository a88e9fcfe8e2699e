package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' Circle (the real maps library binds to the Play services app, which cannot run here):
 * a circle kept by the in-memory map, fixed as its options were when it was added.
 */
public final class Circle {

	private final LatLng center;
	private final double radius;
	private final float strokeWidth;

	public Circle(CircleOptions options) {
		center = options.center;
		radius = options.radius;
		strokeWidth = options.strokeWidth;
	}
}
