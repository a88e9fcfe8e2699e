package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for Google Maps' CameraUpdateFactory (the real maps library binds to the Play services app, which cannot
 * run here).
 */
public final class CameraUpdateFactory {

	public static CameraUpdate newLatLng(LatLng latLng) {
		return new CameraUpdate(latLng, Float.NaN, null, 0);
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom, null, 0);
	}

	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		return new CameraUpdate(null, Float.NaN, bounds, padding);
	}

	public static CameraUpdate zoomTo(float zoom) {
		return new CameraUpdate(null, zoom, null, 0);
	}
}
