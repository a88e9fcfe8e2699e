package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' BitmapDescriptor (the real maps library binds to the Play services app, which cannot
 * run here): what a marker icon was made from, a Bitmap, a drawable resource id or a default-marker hue.
 */
public final class BitmapDescriptor {

	final Object source;

	BitmapDescriptor(Object source) {
		this.source = source;
	}
}
