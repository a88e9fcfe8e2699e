package it.quanoto.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.SupportMapFragment;

/**
 * A fragment with a clustering map in the R.id.map container of its layout. The map exists, and
 * setUpMap has run, once onViewCreated returns.
 */
public class BaseFragment extends Fragment {

	protected GoogleMap map;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
		if (mapFragment == null) {
			mapFragment = new SupportMapFragment();
			getChildFragmentManager().beginTransaction().add(R.id.map, mapFragment).commitNow();
		}
		map = mapFragment.getExtendedMap();
		setUpMap();
	}

	protected void setUpMap() {
	}
}
