package com.androidmapsextensions;

/**
 * The map fragment whose map clusters markers: getExtendedMap() gives it once the fragment is attached.
 */
public class SupportMapFragment extends com.google.android.gms.maps.SupportMapFragment {

  private GoogleMap extendedMap;

  public GoogleMap getExtendedMap() {
    if (extendedMap == null && getMap() != null) {
      extendedMap = new GoogleMap(getMap());
    }
    return extendedMap;
  }
}
