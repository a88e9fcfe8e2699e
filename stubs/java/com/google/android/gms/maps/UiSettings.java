package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' UiSettings (the real maps library binds to the Play services app, which cannot run
 * here). The plain map view shows no controls; of the gestures it takes taps, and drags that move a draggable
 * marker or, with scroll gestures on, the camera.
 */
public final class UiSettings {

	boolean compass = true, mapToolbar = true, myLocationButton = true, zoomControls = true;
	boolean rotateGestures = true, scrollGestures = true, tiltGestures = true, zoomGestures = true;

	public void setCompassEnabled(boolean enabled) {
		compass = enabled;
	}

	public void setMapToolbarEnabled(boolean enabled) {
		mapToolbar = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButton = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControls = enabled;
	}
}
