package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;

/**
 * Icon of a cluster marker, read as soon as the provider returns it.
 */
public class ClusterOptions {

  private BitmapDescriptor icon;

  // The plain map view draws no icons, so where one is anchored changes nothing.
  public ClusterOptions anchor(float u, float v) {
    return this;
  }

  public ClusterOptions icon(BitmapDescriptor icon) {
    this.icon = icon;
    return this;
  }

  public BitmapDescriptor getIcon() {
    return icon;
  }
}
