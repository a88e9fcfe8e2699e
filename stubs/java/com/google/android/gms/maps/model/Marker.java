package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for Google Maps' Marker (the real maps library binds to the Play services app, which cannot run here):
 * a marker kept in the in-memory map's list until removed.
 */
public final class Marker {

	private final List<Marker> owner;
	private final Runnable changed;
	private LatLng position;
	private final String title;
	private final String snippet;
	private final boolean draggable;
	private boolean visible = true;

	// changed: the map's own check of its open info window, run when the marker is hidden or removed.
	public Marker(MarkerOptions options, List<Marker> owner, Runnable changed) {
		this.owner = owner;
		this.changed = changed;
		position = options.position;
		title = options.title;
		snippet = options.snippet;
		draggable = options.draggable;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	// The plain map view draws no icons.
	public void setIcon(BitmapDescriptor icon) {
	}

	public boolean isDraggable() {
		return draggable;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		changed.run();
	}

	public void remove() {
		owner.remove(this);
		changed.run();
	}
}
