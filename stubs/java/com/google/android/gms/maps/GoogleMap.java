package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' GoogleMap (the real one draws with code from the Play services app, which cannot run
 * here). It keeps its markers and camera in memory and shows as a plain view. Camera updates take effect at
 * once (the plain view has no animation to show) and report to the camera change listener. A tap on the view hits
 * the topmost visible marker whose pin (48 dp square, standing on its position) it falls in: the marker click
 * listener is asked, and unless it consumes the click the camera centres the marker and its info window opens; a
 * tap on an open info window reports an info window click; a tap elsewhere closes it and reports a map click. A drag
 * that starts on a draggable marker moves it, reporting to the drag listener; any other drag scrolls the camera.
 */
public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private final Context context;
	private final UiSettings uiSettings;
	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition camera;
	private FrameLayout view;
	private FrameLayout infoWindow;
	private Marker infoMarker;
	private Marker touched;
	private float downX, downY, lastX, lastY;
	private boolean moved;
	private OnMapClickListener mapClickListener;
	private OnMarkerClickListener markerClickListener;
	private OnMarkerDragListener markerDragListener;
	private OnInfoWindowClickListener infoWindowClickListener;
	private InfoWindowAdapter infoWindowAdapter;
	private OnCameraChangeListener cameraChangeListener;

	GoogleMap(Context context, GoogleMapOptions options) {
		this.context = context;
		uiSettings = options.uiSettings;
		camera = options.camera != null ? options.camera : new CameraPosition(new LatLng(0, 0), 2, 0, 0);
	}

	void attach(FrameLayout view) {
		this.view = view;
		infoWindow = null;
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return GoogleMap.this.onTouch(event);
			}
		});
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers, new Runnable() {
			@Override
			public void run() {
				layoutInfoWindow();
			}
		});
		markers.add(marker);
		return marker;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void moveCamera(CameraUpdate update) {
		LatLng target = update.target != null ? update.target : camera.target;
		float zoom = Float.isNaN(update.zoom) ? camera.zoom : update.zoom;
		if (update.bounds != null) {
			double x1 = Projection.x(update.bounds.southwest), x2 = Projection.x(update.bounds.northeast);
			double y1 = Projection.y(update.bounds.southwest), y2 = Projection.y(update.bounds.northeast);
			target = Projection.latLng((x1 + x2) / 2, (y1 + y2) / 2);
			double fit = Math.min(Math.max(1, width() - 2 * update.padding) / Math.max(x2 - x1, 1e-9),
					Math.max(1, height() - 2 * update.padding) / Math.max(y1 - y2, 1e-9));
			zoom = (float) (Math.log(fit / (256 * density())) / Math.log(2));
		}
		camera = new CameraPosition(target, Math.max(2, Math.min(21, zoom)), 0, 0);
		layoutInfoWindow();
		if (cameraChangeListener != null) {
			cameraChangeListener.onCameraChange(camera);
		}
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public Projection getProjection() {
		return new Projection(camera, width(), height(), density());
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	// The plain view looks the same for every map type.
	public void setMapType(int type) {
	}

	// The plain view draws no location dot; like the real map it refuses without a location permission.
	public void setMyLocationEnabled(boolean enabled) {
		if (enabled && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			throw new SecurityException("my location layer needs a location permission");
		}
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		markerDragListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	private float density() {
		return context.getResources().getDisplayMetrics().density;
	}

	// Before the view is laid out, the map takes the size of the screen.
	private int width() {
		return view != null && view.getWidth() > 0 ? view.getWidth() : context.getResources().getDisplayMetrics().widthPixels;
	}

	private int height() {
		return view != null && view.getHeight() > 0 ? view.getHeight() : context.getResources().getDisplayMetrics().heightPixels;
	}

	private boolean onTouch(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		Point point = new Point((int) x, (int) y);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			touched = markerAt(x, y);
			downX = lastX = x;
			downY = lastY = y;
			moved = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!moved && Math.hypot(x - downX, y - downY) < ViewConfiguration.get(context).getScaledTouchSlop()) {
				break;
			}
			if (touched != null && touched.isDraggable()) {
				if (!moved && markerDragListener != null) {
					markerDragListener.onMarkerDragStart(touched);
				}
				touched.setPosition(getProjection().fromScreenLocation(point));
				if (markerDragListener != null) {
					markerDragListener.onMarkerDrag(touched);
				}
			} else if (uiSettings.scrollGestures) {
				moveCamera(CameraUpdateFactory.newLatLng(getProjection().fromScreenLocation(
						new Point((int) (width() / 2 - x + lastX), (int) (height() / 2 - y + lastY)))));
			}
			moved = true;
			lastX = x;
			lastY = y;
			break;
		case MotionEvent.ACTION_UP:
			if (moved) {
				if (touched != null && touched.isDraggable() && markerDragListener != null) {
					markerDragListener.onMarkerDragEnd(touched);
				}
			} else if (touched != null) {
				if (markerClickListener == null || !markerClickListener.onMarkerClick(touched)) {
					moveCamera(CameraUpdateFactory.newLatLng(touched.getPosition()));
					showInfoWindow(touched);
				}
			} else {
				hideInfoWindow();
				if (mapClickListener != null) {
					mapClickListener.onMapClick(getProjection().fromScreenLocation(point));
				}
			}
			break;
		}
		return true;
	}

	private Marker markerAt(float x, float y) {
		Projection projection = getProjection();
		float half = 24 * density();
		for (int i = markers.size() - 1; i >= 0; i--) {
			Marker m = markers.get(i);
			Point p = projection.toScreenLocation(m.getPosition());
			if (m.isVisible() && Math.abs(x - p.x) <= half && y <= p.y && y >= p.y - 2 * half) {
				return m;
			}
		}
		return null;
	}

	private void showInfoWindow(final Marker marker) {
		hideInfoWindow();
		View content = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
		if (content == null && infoWindowAdapter != null) {
			content = infoWindowAdapter.getInfoContents(marker);
		}
		if (content == null && marker.getTitle() != null) {
			TextView text = new TextView(context);
			text.setText(marker.getSnippet() != null ? marker.getTitle() + "\n" + marker.getSnippet() : marker.getTitle());
			content = text;
		}
		if (content == null || view == null) {
			return;
		}
		if (content.getParent() != null) {
			((ViewGroup) content.getParent()).removeView(content);
		}
		// Like the real one, the window is one touch target: its own views take no taps.
		infoWindow = new FrameLayout(context) {
			@Override
			public boolean onInterceptTouchEvent(MotionEvent event) {
				return true;
			}
		};
		infoWindow.setBackgroundColor(Color.WHITE);
		infoWindow.addView(content);
		infoWindow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (infoWindowClickListener != null) {
					infoWindowClickListener.onInfoWindowClick(marker);
				}
			}
		});
		infoMarker = marker;
		view.addView(infoWindow, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layoutInfoWindow();
	}

	private void hideInfoWindow() {
		if (infoWindow != null) {
			view.removeView(infoWindow);
			infoWindow = null;
		}
	}

	// Keeps the open info window above its marker's pin, and closes it once the marker is gone.
	private void layoutInfoWindow() {
		if (infoWindow == null) {
			return;
		}
		if (!markers.contains(infoMarker) || !infoMarker.isVisible()) {
			hideInfoWindow();
			return;
		}
		Point p = getProjection().toScreenLocation(infoMarker.getPosition());
		infoWindow.measure(0, 0);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) infoWindow.getLayoutParams();
		params.leftMargin = p.x - infoWindow.getMeasuredWidth() / 2;
		params.topMargin = p.y - infoWindow.getMeasuredHeight() - (int) (48 * density());
		infoWindow.setLayoutParams(params);
	}
}
