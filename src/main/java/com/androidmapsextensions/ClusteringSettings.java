package com.androidmapsextensions;

/**
 * How GoogleMap.setClustering groups markers: grid cells of clusterSize dp at the current zoom.
 */
public class ClusteringSettings {

  boolean enabled = true;
  double clusterSize = 180;
  ClusterOptionsProvider clusterOptionsProvider;

  // Every marker is on the in-memory map from the start, so adding them as the camera moves changes nothing.
  public ClusteringSettings addMarkersDynamically(boolean addMarkersDynamically) {
    return this;
  }

  public ClusteringSettings clusterOptionsProvider(ClusterOptionsProvider clusterOptionsProvider) {
    this.clusterOptionsProvider = clusterOptionsProvider;
    return this;
  }

  public ClusteringSettings clusterSize(double clusterSize) {
    this.clusterSize = clusterSize;
    return this;
  }

  public ClusteringSettings enabled(boolean enabled) {
    this.enabled = enabled;
    return this;
  }
}
