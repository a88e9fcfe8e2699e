package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' UiSettings (the real maps library binds to the Play services app, which cannot run
 * here). The plain map view shows no controls; of the gestures it takes taps, and drags that move a draggable
 * marker or, with scroll gestures on, the camera.
 */
public final class UiSettings {

	boolean scrollGestures = true;

	public void setCompassEnabled(boolean enabled) {
	}

	public void setMapToolbarEnabled(boolean enabled) {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}
}
