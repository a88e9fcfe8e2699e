package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

/**
 * Options of a marker, with the data it carries, its cluster group and whether it may join a cluster (it may,
 * unless shouldCluster(false) is set).
 */
public class MarkerOptions {

  final com.google.android.gms.maps.model.MarkerOptions real = new com.google.android.gms.maps.model.MarkerOptions();
  Object data;
  int clusterGroup;
  boolean shouldCluster = true;

  public MarkerOptions position(LatLng position) {
    real.position(position);
    return this;
  }

  public MarkerOptions title(String title) {
    real.title(title);
    return this;
  }

  public MarkerOptions snippet(String snippet) {
    real.snippet(snippet);
    return this;
  }

  public MarkerOptions icon(BitmapDescriptor icon) {
    real.icon(icon);
    return this;
  }

  public MarkerOptions draggable(boolean draggable) {
    real.draggable(draggable);
    return this;
  }

  public MarkerOptions data(Object data) {
    this.data = data;
    return this;
  }

  public MarkerOptions clusterGroup(int clusterGroup) {
    this.clusterGroup = clusterGroup;
    return this;
  }

  public MarkerOptions shouldCluster(boolean shouldCluster) {
    this.shouldCluster = shouldCluster;
    return this;
  }
}
