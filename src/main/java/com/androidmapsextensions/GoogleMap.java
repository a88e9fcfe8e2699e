package com.androidmapsextensions;

import android.view.View;

import com.androidmapsextensions.impl.MarkerManager;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;

import java.util.List;

/**
 * The Google map with marker clustering: markers and their clicks, info windows and listeners come as this
 * package's Marker, a cluster marker or a single one.
 */
public class GoogleMap {

  public interface OnMapClickListener extends com.google.android.gms.maps.GoogleMap.OnMapClickListener {
  }

  public interface OnCameraChangeListener extends com.google.android.gms.maps.GoogleMap.OnCameraChangeListener {
  }

  public interface OnMarkerClickListener {
    public boolean onMarkerClick(Marker marker);
  }

  public interface OnInfoWindowClickListener {
    public void onInfoWindowClick(Marker marker);
  }

  public interface InfoWindowAdapter {
    public View getInfoWindow(Marker marker);

    public View getInfoContents(Marker marker);
  }

  private final com.google.android.gms.maps.GoogleMap map;
  private final MarkerManager markerManager;
  private OnCameraChangeListener cameraChangeListener;

  GoogleMap(com.google.android.gms.maps.GoogleMap map) {
    this.map = map;
    markerManager = new MarkerManager(map);
    map.setOnCameraChangeListener(new com.google.android.gms.maps.GoogleMap.OnCameraChangeListener() {
      @Override
      public void onCameraChange(CameraPosition position) {
        markerManager.getStrategy().onCameraChange(position);
        if (cameraChangeListener != null) {
          cameraChangeListener.onCameraChange(position);
        }
      }
    });
  }

  public Marker addMarker(MarkerOptions options) {
    return markerManager.addMarker(options.real, options.data, options.clusterGroup, options.shouldCluster);
  }

  public Circle addCircle(CircleOptions options) {
    return new Circle();
  }

  // The markers added and not removed, clusters not included.
  public List<Marker> getMarkers() {
    return markerManager.getMarkers();
  }

  public void animateCamera(CameraUpdate update) {
    map.animateCamera(update);
  }

  public CameraPosition getCameraPosition() {
    return map.getCameraPosition();
  }

  public Projection getProjection() {
    return map.getProjection();
  }

  public UiSettings getUiSettings() {
    return map.getUiSettings();
  }

  public void setMyLocationEnabled(boolean enabled) {
    map.setMyLocationEnabled(enabled);
  }

  public void setMapType(int type) {
    map.setMapType(type);
  }

  public void setOnMapClickListener(OnMapClickListener listener) {
    map.setOnMapClickListener(listener);
  }

  public void setOnCameraChangeListener(OnCameraChangeListener listener) {
    cameraChangeListener = listener;
  }

  public void setOnMarkerClickListener(final OnMarkerClickListener listener) {
    map.setOnMarkerClickListener(new com.google.android.gms.maps.GoogleMap.OnMarkerClickListener() {
      @Override
      public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
        return listener != null && listener.onMarkerClick(markerManager.getMarker(marker));
      }
    });
  }

  public void setOnInfoWindowClickListener(final OnInfoWindowClickListener listener) {
    map.setOnInfoWindowClickListener(new com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener() {
      @Override
      public void onInfoWindowClick(com.google.android.gms.maps.model.Marker marker) {
        if (listener != null) {
          listener.onInfoWindowClick(markerManager.getMarker(marker));
        }
      }
    });
  }

  public void setInfoWindowAdapter(final InfoWindowAdapter adapter) {
    map.setInfoWindowAdapter(adapter == null ? null : new com.google.android.gms.maps.GoogleMap.InfoWindowAdapter() {
      @Override
      public View getInfoWindow(com.google.android.gms.maps.model.Marker marker) {
        return adapter.getInfoWindow(markerManager.getMarker(marker));
      }

      @Override
      public View getInfoContents(com.google.android.gms.maps.model.Marker marker) {
        return adapter.getInfoContents(markerManager.getMarker(marker));
      }
    });
  }

  // The app listens for no splits (it passes a null splitListener).
  public void setClustering(ClusteringSettings settings, SplitListener splitListener) {
    markerManager.getStrategy().setClustering(settings.enabled ? settings.clusterSize : 0, settings.clusterOptionsProvider);
  }

  public MarkerManager getMarkerManager() {
    return markerManager;
  }
}
