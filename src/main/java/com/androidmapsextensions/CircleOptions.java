package com.androidmapsextensions;

import com.google.android.gms.maps.model.LatLng;

/**
 * Options of a circle. The plain map view draws no circles, so none of them is kept.
 */
public class CircleOptions {

  public CircleOptions center(LatLng center) {
    return this;
  }

  public CircleOptions radius(double radius) {
    return this;
  }

  public CircleOptions strokeWidth(float strokeWidth) {
    return this;
  }

  public CircleOptions data(Object data) {
    return this;
  }
}
