package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Stand-in for Google Maps' GoogleMapOptions (the real maps library binds to the Play services app, which cannot
 * run here): the starting camera and UI settings of a SupportMapFragment's map.
 */
public final class GoogleMapOptions {

	CameraPosition camera;
	final UiSettings uiSettings = new UiSettings();

	public GoogleMapOptions camera(CameraPosition camera) {
		this.camera = camera;
		return this;
	}

	public GoogleMapOptions scrollGesturesEnabled(boolean enabled) {
		uiSettings.scrollGestures = enabled;
		return this;
	}

	// The plain map view looks the same for every map type, shows no controls and takes no other gestures.
	public GoogleMapOptions mapType(int mapType) {
		return this;
	}

	public GoogleMapOptions compassEnabled(boolean enabled) {
		return this;
	}

	public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
		return this;
	}

	public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
		return this;
	}

	public GoogleMapOptions tiltGesturesEnabled(boolean enabled) {
		return this;
	}

	public GoogleMapOptions zoomGesturesEnabled(boolean enabled) {
		return this;
	}
}
