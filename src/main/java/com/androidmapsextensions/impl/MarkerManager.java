package com.androidmapsextensions.impl;

import com.androidmapsextensions.Marker;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the markers added to the map, each with the marker that shows it on the underlying map, and which of them
 * may join a cluster.
 */
public class MarkerManager {

  private final GoogleMap map;
  private final GridClusteringStrategy strategy;
  private final List<Marker> markers = new ArrayList<Marker>();
  final Set<Marker> clusterable = new HashSet<Marker>();
  final Map<Marker, com.google.android.gms.maps.model.Marker> real = new HashMap<Marker, com.google.android.gms.maps.model.Marker>();
  private final Map<com.google.android.gms.maps.model.Marker, Marker> byReal = new HashMap<com.google.android.gms.maps.model.Marker, Marker>();

  public MarkerManager(GoogleMap map) {
    this.map = map;
    strategy = new GridClusteringStrategy(this, map);
  }

  public GridClusteringStrategy getStrategy() {
    return strategy;
  }

  public Marker addMarker(MarkerOptions options, Object data, int clusterGroup, boolean shouldCluster) {
    Marker marker = add(options, data, clusterGroup, null);
    markers.add(marker);
    if (shouldCluster) {
      clusterable.add(marker);
      strategy.schedule();
    }
    return marker;
  }

  Marker add(MarkerOptions options, Object data, int clusterGroup, List<Marker> members) {
    com.google.android.gms.maps.model.Marker r = map.addMarker(options);
    Marker marker = new Marker(this, r, data, clusterGroup, members);
    real.put(marker, r);
    byReal.put(r, marker);
    return marker;
  }

  public Marker getMarker(com.google.android.gms.maps.model.Marker r) {
    return byReal.get(r);
  }

  // A copy, safe to read off the main thread.
  public List<Marker> getMarkers() {
    return new ArrayList<Marker>(markers);
  }

  public void update(Marker marker) {
    strategy.update(marker);
  }

  public void remove(Marker marker) {
    com.google.android.gms.maps.model.Marker r = real.remove(marker);
    if (r != null) {
      r.remove();
      byReal.remove(r);
    }
    markers.remove(marker);
    if (clusterable.remove(marker)) {
      strategy.schedule();
    }
  }
}
