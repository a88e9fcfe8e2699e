package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for Google Maps' SupportMapFragment (the real one draws its map with code from the Play services app,
 * which cannot run here). Its map lives in memory from the time the fragment is attached, and shows as a plain view.
 */
public class SupportMapFragment extends Fragment {

	private GoogleMapOptions options = new GoogleMapOptions();
	private GoogleMap map;

	public static SupportMapFragment newInstance(GoogleMapOptions options) {
		SupportMapFragment fragment = new SupportMapFragment();
		fragment.options = options;
		return fragment;
	}

	public GoogleMap getMap() {
		if (map == null && getActivity() != null) {
			map = new GoogleMap(getActivity(), options);
		}
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		view.setBackgroundColor(0xFFE5E3DF);
		getMap().attach(view);
		return view;
	}
}
