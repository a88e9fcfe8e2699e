/*
 * Shows the names from the filters_array resource in a grid and highlights those that are keys in
 * the selectedItems map given by the caller. modifyItem toggles a name in that map and redraws,
 * and getSelectedFilters returns the current keys. Because the map is passed in, the caller
 * decides whether the selections start empty.
 */
package it.quanoto.app.filters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.quanoto.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SheepFilterAdapter extends BaseAdapter {

	private List<String> filters;
	private Context context;
	/**
	 * Keys are filter names and each value equals its key. The map is the caller's own, not a
	 * copy.
	 */
	private Map<String, String> selectedItems;

	public SheepFilterAdapter(Context context, Map<String, String> selectedItems) {
		this.selectedItems = selectedItems;
		this.context = context;
		String[] filtersList = context.getResources().getStringArray(
				R.array.filters_array);
		// Arrays.asList gives a fixed-size list backed by the resource array.
		this.filters = Arrays.asList(filtersList);
	}

	public void modifyItem(String item) {
		if (selectedItems.containsKey(item)) {
			selectedItems.remove(item);
		} else {
			selectedItems.put(item, item);
		}
		notifyDataSetChanged();
	}

	public List<String> getSelectedFilters() {
		List<String> stringFilters = new ArrayList<String>();
		// The returned order follows the map's iteration order, which for the HashMap passed by
		// FilterFragment can differ from the grid order.
		Set<String> set = selectedItems.keySet();
		Iterator<String> iter = set.iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			stringFilters.add(key);
		}
		return stringFilters;
	}

	public String getFilter(int position) {
		return filters.get(position);
	}

	@Override
	public int getCount() {
		return filters.size();
	}

	@Override
	public Object getItem(int position) {
		return filters.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent, so the layout parameters of the item root are not applied.
			convertView = inflater.inflate(R.layout.sheep_filter_item, null);
		}
		String filter = filters.get(position);
		TextView tv = (TextView) convertView.findViewById(R.id.textView1);
		tv.setText(filter);
		// Recycled rows are reset to white, so a reused view never keeps another item's highlight.
		if (selectedItems.containsKey(filter)) {
			convertView.setBackgroundColor(context.getResources().getColor(
					R.color.selected_color));
		} else
			convertView.setBackgroundColor(Color.WHITE);
		return convertView;
	}
}
