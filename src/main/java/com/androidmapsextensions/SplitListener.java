/*
 * Callbacks taking the affected Marker, one for a split and one for a join.
 */
package com.androidmapsextensions;

public interface SplitListener {

  public void onMarkerSplit(Marker marker);
  
  public void onMarkerJoin(Marker marker);
}
