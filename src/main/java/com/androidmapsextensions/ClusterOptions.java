package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;

/**
 * Icon and anchor of a cluster marker, read as soon as the provider returns them.
 */
public class ClusterOptions {

  private BitmapDescriptor icon;
  private float anchorU = 0.5f, anchorV = 1f;

  public ClusterOptions anchor(float u, float v) {
    anchorU = u;
    anchorV = v;
    return this;
  }

  public ClusterOptions icon(BitmapDescriptor icon) {
    this.icon = icon;
    return this;
  }

  public BitmapDescriptor getIcon() {
    return icon;
  }

  public float getAnchorU() {
    return anchorU;
  }

  public float getAnchorV() {
    return anchorV;
  }
}
