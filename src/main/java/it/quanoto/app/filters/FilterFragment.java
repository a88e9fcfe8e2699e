/*
 * Builds a people-filter screen with paired checkboxes for sex, relationship and orientation, a
 * country picker button, an age range bar held to 16–100, and a grid of extra named filters from
 * SheepFilterAdapter. Update collects everything that differs from the defaults into a
 * LocalFilter, marks the filter active on MainActivity and asks it to download the filtered group.
 * If nothing differs, it shows an error toast instead. Reset restores the defaults and clears the
 * active flag. The country button's text is itself the chosen nationality, told apart from "none"
 * by comparing it with the placeholder string.
 */
package it.quanoto.app.filters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.countrypicker.CountryPicker;
import com.countrypicker.CountryPickerListener;

import it.quanoto.app.MainActivity;
import it.quanoto.app.R;
import it.quanoto.app.beans.Anni;
import it.quanoto.app.beans.LocalFilter;
import it.quanoto.app.beans.SheepFilter;
import it.quanoto.app.views.RangeSeekBar;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterFragment extends Fragment {

	private Button countryBtn;
	/**
	 * The boxes form three pairs, M/F, Single/Involved and Men/Women, and each pair adds a value
	 * to the filter only when exactly one of its boxes is checked.
	 */
	private CheckBox checkM, checkF, checkWomen, checkMen, checkSingle,
			checkInvolved;
	/**
	 * reset replaces this adapter, and both doFilter and the grid click listener read the field,
	 * so they always use the current one.
	 */
	private SheepFilterAdapter mAdapter;
	Button buttonReset;
	Button buttonUpdate;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.filter_fragment, container, false);
		buttonReset = (Button) v.findViewById(R.id.buttonReset);
		buttonReset.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// getView() returns the same root that onCreateView inflated, which reset searches
				// for its widgets.
				reset(getView());
				((MainActivity) getActivity()).setFilterActive(false);
			}
		});

		buttonUpdate = (Button) v.findViewById(R.id.buttonUpdate);
		buttonUpdate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doFilter();
			}
		});
		initLayouts(v);
		Button updateSheepButton = (Button) v
				.findViewById(R.id.updateSheepBtn);
		// The sheep update button in the shared layout is hidden on this screen.
		updateSheepButton.setVisibility(View.GONE);
		return v;
	}

	private void initLayouts(View view) {
		countryBtn = (Button) view.findViewById(R.id.nat_button);
		countryBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				FragmentManager fm = getActivity()
						.getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				CountryPicker picker = new CountryPicker();
				picker.setListener(new CountryPickerListener() {

					@Override
					public void onSelectCountry(String name, String code) {
						// Only the country name is shown, and the code is discarded. doFilter
						// later reads this text as the nationality.
						countryBtn.setText(name);
					}
				});
				// The picker is added by tag with no container view.
				ft.add(picker, CountryPicker.class.getCanonicalName());
				ft.commit();
			}
		});
		countryBtn.setText(R.string.filter_select_country);

		checkM = (CheckBox) view.findViewById(R.id.checkBox1);
		checkF = (CheckBox) view.findViewById(R.id.checkBox2);
		checkSingle = (CheckBox) view.findViewById(R.id.checkBox3);
		checkInvolved = (CheckBox) view.findViewById(R.id.checkBox4);
		checkMen = (CheckBox) view.findViewById(R.id.checkBox5);
		checkWomen = (CheckBox) view.findViewById(R.id.checkBox6);

		final TextView minTxt = (TextView) view.findViewById(R.id.minText);
		final TextView maxTxt = (TextView) view.findViewById(R.id.maxText);

		// The colour span covers characters 0 to 4 of the formatted label.
		SpannableString spanMinTxt = new SpannableString(getString(
				R.string.filter_min_text, 16));
		spanMinTxt.setSpan(
				new ForegroundColorSpan(getResources().getColor(
						R.color.main_theme_color)), 0, 5,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		minTxt.setText(spanMinTxt);

		SpannableString spanMaxTxt = new SpannableString(getString(
				R.string.filter_max_text, 100));
		spanMaxTxt.setSpan(
				new ForegroundColorSpan(getResources().getColor(
						R.color.main_theme_color)), 0, 5,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		maxTxt.setText(spanMaxTxt);

		@SuppressWarnings("unchecked")
		final RangeSeekBar<Integer> rangeSeekBar = (RangeSeekBar<Integer>) view
				.findViewById(R.id.minAge);
		rangeSeekBar
				.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {

					@Override
					public void onRangeSeekBarValuesChanged(
							RangeSeekBar<?> bar, Integer minValue,
							Integer maxValue) {
						// ages below 16 are not allowed
						if (minValue < 16) {
							// The bar can report values under 16, so the thumb is pushed back. For
							// example, dragging to 12 moves the thumb to 16 and the label reads
							// 16.
							rangeSeekBar.setSelectedMinValue(16);
							minValue = 16;
						}
						SpannableString spanMinTxt = new SpannableString(
								getString(R.string.filter_min_text, minValue));
						spanMinTxt
								.setSpan(
										new ForegroundColorSpan(
												getResources()
														.getColor(
																R.color.main_theme_color)),
										0, 5,
										Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						minTxt.setText(spanMinTxt);

						SpannableString spanMaxTxt = new SpannableString(
								getString(R.string.filter_max_text, maxValue));
						spanMaxTxt
								.setSpan(
										new ForegroundColorSpan(
												getResources()
														.getColor(
																R.color.main_theme_color)),
										0, 5,
										Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						maxTxt.setText(spanMaxTxt);
					}
				});

		// These defaults match what doFilter treats as "no age filter": a minimum of 16 and a
		// maximum of 100.
		rangeSeekBar.setSelectedMinValue(16);
		rangeSeekBar.setSelectedMaxValue(100);

		GridView filterGrid = (GridView) view.findViewById(R.id.sheepGridView);
		// A fresh empty map means no extra filters are selected when the screen opens.
		Map<String, String> selectedItems = new HashMap<String, String>();
		mAdapter = new SheepFilterAdapter(getActivity()
				.getApplicationContext(), selectedItems);
		filterGrid.setAdapter(mAdapter);

		filterGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				String filter = mAdapter.getFilter(position);
				// Selects the tapped filter name if it was not selected, and unselects it if it
				// was.
				mAdapter.modifyItem(filter);
			}

		});
	}

	private void reset(View view) {
		GridView filterGrid = (GridView) view.findViewById(R.id.sheepGridView);
		Map<String, String> selectedItems = new HashMap<String, String>();
		// A new adapter with an empty map drops all grid selections.
		mAdapter = new SheepFilterAdapter(getActivity()
				.getApplicationContext(), selectedItems);
		filterGrid.setAdapter(mAdapter);
		
		TextView minTxt = (TextView) view.findViewById(R.id.minText);
		// Labels are set here as plain text without the colour span that initLayouts applies,
		// until the bar next changes.
		minTxt.setText(getString(R.string.filter_min_text, 16));
		TextView maxTxt = (TextView) view.findViewById(R.id.maxText);
		maxTxt.setText(getString(R.string.filter_max_text, 100));
		@SuppressWarnings("unchecked")
		RangeSeekBar<Integer> rangeSeekBar = (RangeSeekBar<Integer>) view
				.findViewById(R.id.minAge);
		rangeSeekBar.setSelectedMinValue(16);
		rangeSeekBar.setSelectedMaxValue(100);
		countryBtn.setText(R.string.filter_select_country);
		checkM.setChecked(false);
		checkF.setChecked(false);
		checkSingle.setChecked(false);
		checkInvolved.setChecked(false);
		checkMen.setChecked(false);
		checkWomen.setChecked(false);
	}

	private void doFilter() {
		// Nothing is read when the fragment has no view.
		if (getView() == null)
			return;
		String nat = countryBtn.getText().toString();
		@SuppressWarnings("unchecked")
		RangeSeekBar<Integer> b = (RangeSeekBar<Integer>) getView()
				.findViewById(R.id.minAge);
		int minAge = b.getSelectedMinValue();
		int maxAge = b.getSelectedMaxValue();

		// checkbox becomes true as soon as any control differs from its default.
		boolean checkbox = (checkWomen.isChecked() || checkM.isChecked()
				|| checkMen.isChecked() || checkF.isChecked()
				|| checkSingle.isChecked() || checkInvolved.isChecked());
		checkbox = checkbox
				|| (!nat.equals(getString(R.string.filter_select_country)));
		// For example, 16–100 with nothing else set gives the toast, while 18–100 passes because
		// 18 > 16.
		checkbox = checkbox || (minAge > 16);
		checkbox = checkbox || (maxAge < 100);

		List<String> advFilters = mAdapter.getSelectedFilters();
		checkbox = checkbox || (advFilters.size() > 0);
		if (!checkbox) {
			Toast.makeText(getActivity().getApplicationContext(),
					getString(R.string.error_filter_empty), Toast.LENGTH_LONG)
					.show();
		} else {
			LocalFilter filter = new LocalFilter();
			// Checking both boxes or neither leaves sex unset, which means no restriction.
			if (checkM.isChecked() && !checkF.isChecked()) {
				filter.setSesso(getString(R.string.male_request_value));
			} else if (checkF.isChecked() && !checkM.isChecked()) {
				filter.setSesso(getString(R.string.female_request_value));
			}

			if (!nat.equals(getString(R.string.filter_select_country))) {
				filter.setNazionalita(nat);
			}

			if (checkSingle.isChecked() && !checkInvolved.isChecked()) {
				filter.setSituazionesentimentale(getString(R.string.single_request_value));
			} else if (checkInvolved.isChecked() && !checkSingle.isChecked()) {
				filter.setSituazionesentimentale(getString(R.string.couple_request_value));
			}

			if (checkMen.isChecked() && !checkWomen.isChecked()) {
				filter.setOrientamentosessuale(getString(R.string.like_men_request_value));
			} else if (checkWomen.isChecked() && !checkMen.isChecked()) {
				filter.setOrientamentosessuale(getString(R.string.like_women_request_value));
			}

			// The age range is sent only when it is narrowed. For example, 16–60 sends from 16 to
			// 60, and 16–100 sends nothing.
			if (minAge > 16 || maxAge < 100) {
				Anni anni = new Anni();
				anni.setFrom(minAge);
				anni.setTo(maxAge);
				filter.setEta(anni);
			}

			// With no grid selection this is a zero-length array, and it is still set on the
			// filter.
			SheepFilter[] filters = new SheepFilter[advFilters.size()];
			for (int i = 0; i < advFilters.size(); i++) {
				SheepFilter sf = new SheepFilter();
				sf.setName(advFilters.get(i));
				filters[i] = sf;
			}
			filter.setFilters(filters);
			// The host activity must be MainActivity, because this cast would fail otherwise.
			MainActivity activity = (MainActivity) getActivity();
			activity.setFilterActive(true);
			activity.downloadGroupFiltered(filter);
		}

	}
}
