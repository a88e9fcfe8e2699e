package com.androidmapsextensions;

import com.androidmapsextensions.impl.MarkerManager;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * A marker added to the map, or a cluster marker standing for the markers of one cluster group that share a grid
 * cell. isVisible tells what was set with setVisible; a marker inside a cluster is hidden on the map meanwhile.
 */
public class Marker {

  private final MarkerManager manager;
  private final com.google.android.gms.maps.model.Marker real;
  private final Object data;
  private final int clusterGroup;
  private final List<Marker> markers;
  private boolean visible = true;

  public Marker(MarkerManager manager, com.google.android.gms.maps.model.Marker real, Object data, int clusterGroup, List<Marker> markers) {
    this.manager = manager;
    this.real = real;
    this.data = data;
    this.clusterGroup = clusterGroup;
    this.markers = markers;
  }

  public Object getData() {
    return data;
  }

  public boolean isCluster() {
    return markers != null;
  }

  // The markers a cluster stands for; null for a single marker.
  public List<Marker> getMarkers() {
    return markers;
  }

  public int getClusterGroup() {
    return clusterGroup;
  }

  public LatLng getPosition() {
    return real.getPosition();
  }

  public void setIcon(BitmapDescriptor icon) {
    real.setIcon(icon);
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
    manager.update(this);
  }

  public void remove() {
    manager.remove(this);
  }
}
