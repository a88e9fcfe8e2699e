package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Stand-in for Google Maps' BitmapDescriptorFactory (the real maps library binds to the Play services app, which
 * cannot run here).
 */
public final class BitmapDescriptorFactory {

	public static final float HUE_YELLOW = 60.0F;
	public static final float HUE_BLUE = 240.0F;

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor();
	}

	public static BitmapDescriptor fromBitmap(Bitmap image) {
		return new BitmapDescriptor();
	}

	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor();
	}
}
