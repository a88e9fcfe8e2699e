/*
 * Shows the wizard's filter page as a grid of filters. Taps change the selection held by the
 * adapter, and updateInfo hands the selected names to NewWizardActivity just before registration.
 * The header text is made visible and the update button hidden, so this page is saved only through
 * the wizard's next action.
 */
package it.quanoto.app.firstconfig;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import it.quanoto.app.R;
import it.quanoto.app.filters.SheepFilterAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SheepFilterFragment extends Fragment {
	
	private SheepFilterAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sheep_filters, null);
		TextView tv = (TextView) view.findViewById(R.id.textView1);
		tv.setVisibility(View.VISIBLE);
		
		Button updateBtn = (Button) view.findViewById(R.id.updateSheepBtn);
		updateBtn.setVisibility(View.INVISIBLE);
		
		GridView filterGrid = (GridView) view.findViewById(R.id.sheepGridView);
        Map<String,String> map = new HashMap<String,String>();
        // The adapter is built with an empty map and owns all selection state for this page.
        adapter = new SheepFilterAdapter(getActivity().getApplicationContext(), map);
        filterGrid.setAdapter(adapter);
        filterGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Passes the filter at the tapped position to the adapter; updateInfo later reads
				// the resulting selection back from it.
				String filter = adapter.getFilter(position);
				adapter.modifyItem(filter);
			}
		});
		
		return view;
	}

	/**
	 * Requires onCreateView to have run, since the adapter is assigned there; the wizard calls
	 * this on page 4 right before sendRegister.
	 */
	public void updateInfo(NewWizardActivity activity) {
		List<String> list = adapter.getSelectedFilters();
		activity.setFilterList(list);
	}

}
