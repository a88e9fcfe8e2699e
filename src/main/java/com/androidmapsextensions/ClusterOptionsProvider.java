package com.androidmapsextensions;

import java.util.List;

/**
 * Gives the look of the cluster marker that stands for the given markers.
 */
public interface ClusterOptionsProvider {

  public ClusterOptions getClusterOptions(List<Marker> markers);
}
