package com.androidmapsextensions.impl;

import android.os.Handler;
import android.os.Looper;

import com.androidmapsextensions.ClusterOptionsProvider;
import com.androidmapsextensions.Marker;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Grid clustering: the world, in web-mercator terms 256 dp wide at zoom 0 and doubling with each zoom level, is cut
 * into square cells of clusterSize dp at the current zoom. Visible markers that may cluster, of one cluster group
 * and in one cell, show as one cluster marker at their mean position, with the provider's icon; they are hidden on
 * the map meanwhile. Clusters are rebuilt when the zoom changes, on controlClustering(), and once the main thread is
 * free after markers are added, removed or shown.
 */
public class GridClusteringStrategy {

  private final MarkerManager manager;
  private final GoogleMap map;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable refresh = new Runnable() {
    @Override
    public void run() {
      controlClustering();
    }
  };
  private double clusterSize;
  private ClusterOptionsProvider provider;
  private final List<Marker> clusters = new ArrayList<Marker>();
  private Set<Marker> joined = new HashSet<Marker>();
  private float zoom = Float.NaN;

  GridClusteringStrategy(MarkerManager manager, GoogleMap map) {
    this.manager = manager;
    this.map = map;
  }

  // A clusterSize of 0 turns clustering off.
  public void setClustering(double clusterSize, ClusterOptionsProvider provider) {
    this.clusterSize = clusterSize;
    this.provider = provider;
    controlClustering();
  }

  public void onCameraChange(CameraPosition position) {
    if (position.zoom != zoom) {
      controlClustering();
    }
  }

  void schedule() {
    handler.removeCallbacks(refresh);
    handler.post(refresh);
  }

  void update(Marker marker) {
    com.google.android.gms.maps.model.Marker r = manager.real.get(marker);
    if (r != null) {
      r.setVisible(marker.isVisible() && !joined.contains(marker));
    }
    if (manager.clusterable.contains(marker)) {
      schedule();
    }
  }

  public void controlClustering() {
    handler.removeCallbacks(refresh);
    zoom = map.getCameraPosition().zoom;
    for (Marker cluster : clusters) {
      manager.remove(cluster);
    }
    clusters.clear();
    double world = 256 * Math.pow(2, zoom) / clusterSize;
    Map<String, List<Marker>> cells = new LinkedHashMap<String, List<Marker>>();
    List<Marker> markers = manager.getMarkers();
    for (Marker m : markers) {
      if (clusterSize > 0 && m.isVisible() && manager.clusterable.contains(m)) {
        LatLng p = m.getPosition();
        double s = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(p.latitude))));
        long x = (long) Math.floor((p.longitude + 180) / 360 * world);
        long y = (long) Math.floor((0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * world);
        String key = m.getClusterGroup() + "/" + x + "/" + y;
        List<Marker> cell = cells.get(key);
        if (cell == null) {
          cell = new ArrayList<Marker>();
          cells.put(key, cell);
        }
        cell.add(m);
      }
    }
    joined = new HashSet<Marker>();
    for (List<Marker> cell : cells.values()) {
      if (cell.size() > 1) {
        double lat = 0, lng = 0;
        for (Marker m : cell) {
          lat += m.getPosition().latitude;
          lng += m.getPosition().longitude;
        }
        joined.addAll(cell);
        MarkerOptions options = new MarkerOptions().position(new LatLng(lat / cell.size(), lng / cell.size()))
            .icon(provider.getClusterOptions(cell).getIcon());
        clusters.add(manager.add(options, null, cell.get(0).getClusterGroup(), cell));
      }
    }
    for (Marker m : markers) {
      manager.real.get(m).setVisible(m.isVisible() && !joined.contains(m));
    }
  }
}
