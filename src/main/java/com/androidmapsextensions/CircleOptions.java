package com.androidmapsextensions;

import com.google.android.gms.maps.model.LatLng;

/**
 * Options of a circle, with the data it carries.
 */
public class CircleOptions {

  final com.google.android.gms.maps.model.CircleOptions real = new com.google.android.gms.maps.model.CircleOptions();
  Object data;

  public CircleOptions center(LatLng center) {
    real.center(center);
    return this;
  }

  public CircleOptions radius(double radius) {
    real.radius(radius);
    return this;
  }

  public CircleOptions strokeWidth(float strokeWidth) {
    real.strokeWidth(strokeWidth);
    return this;
  }

  public CircleOptions data(Object data) {
    this.data = data;
    return this;
  }
}
