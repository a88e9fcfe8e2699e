package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Stand-in for Google Maps' Projection (the real maps library binds to the Play services app, which cannot run
 * here): screen points and world positions of the map view at the camera it was made for, in web-mercator terms
 * (the world is 256 dp wide at zoom 0 and doubles with each zoom level), without tilt or rotation.
 */
public final class Projection {

	private final LatLng target;
	private final int width, height;
	private final double scale;

	Projection(CameraPosition camera, int width, int height, float density) {
		target = camera.target;
		this.width = width;
		this.height = height;
		scale = 256 * density * Math.pow(2, camera.zoom);
	}

	// World coordinates in [0, 1): x grows eastward from the 180th meridian, y southward from the north edge.
	static double x(LatLng p) {
		return (p.longitude + 180) / 360;
	}

	static double y(LatLng p) {
		double s = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(p.latitude))));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	static LatLng latLng(double x, double y) {
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
	}

	public Point toScreenLocation(LatLng p) {
		return new Point((int) Math.round(width / 2.0 + (x(p) - x(target)) * scale), (int) Math.round(height / 2.0 + (y(p) - y(target)) * scale));
	}

	public LatLng fromScreenLocation(Point p) {
		return latLng(x(target) + (p.x - width / 2.0) / scale, y(target) + (p.y - height / 2.0) / scale);
	}

	public VisibleRegion getVisibleRegion() {
		return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)), fromScreenLocation(new Point(width, 0))));
	}
}
