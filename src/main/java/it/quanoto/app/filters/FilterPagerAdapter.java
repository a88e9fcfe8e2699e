/*
 * Supplies five filter tab labels to a ViewPager, each a third of the page width, so three show at
 * once. Each tab's TextView is tagged with its FilterType. Tapping a tab disables it and gives it
 * the theme colour, while the previously selected tab is re-enabled and turned grey. The
 * mLastSelected field is shared by every tab view, so at most one tab looks selected.
 */
package it.quanoto.app.filters;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.quanoto.app.R;
import it.quanoto.app.menufragments.DemoFragment;

public class FilterPagerAdapter extends PagerAdapter {

	public enum FilterType {

		/**
		 * createView maps positions 0–4 onto the first five constants in order.
		 */
		FILTER_SEX, FILTER_AGE, FILTER_NATION, FILTER_SITUATION, FILTER_ORIENTATION, FILTER_UNKNOWN;
	}

	/**
	 * The tab view currently shown as selected, or null before any tab is created.
	 */
	private TextView mLastSelected;
	private DemoFragment mFragment;
	private Context mContext;

	@Override
	public float getPageWidth(int position) {
		return 1 / 3f;
	}

	public FilterPagerAdapter(DemoFragment fragment) {
		mFragment = fragment;
		// The fragment must already be attached, because its activity is used here.
		mContext = fragment.getActivity().getApplicationContext();
	}

	@Override
	public int getCount() {
		// This count must match the cases 0–4 in createView.
		return 5;
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == ((View) arg1);
	}

	@Override
	public Object instantiateItem(ViewGroup pager, int position) {
		View view = createView(position);
		((ViewPager) pager).addView(view, 0);
		return view;
	}

	private View createView(int position) {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TextView tv = (TextView) inflater.inflate(R.layout.pager_tab, null);
		// FILTER_SEX stays as the type for any position outside 0–4.
		FilterType type = FilterType.FILTER_SEX;
		switch (position) {
		case 0:
			tv.setText(mFragment.getString(R.string.pager_filter_sex));
			type = FilterType.FILTER_SEX;
			break;
		case 1:
			tv.setText(mFragment.getString(R.string.pager_filter_age));
			type = FilterType.FILTER_AGE;
			break;
		case 2:
			tv.setText(mFragment.getString(R.string.pager_filter_nationality));
			type = FilterType.FILTER_NATION;
			break;
		case 3:
			tv.setText(mFragment.getString(R.string.pager_filter_situation));
			type = FilterType.FILTER_SITUATION;
			break;
		case 4:
			tv.setText(mFragment.getString(R.string.pager_filter_orientation));
			type = FilterType.FILTER_ORIENTATION;
			break;
		}
		tv.setTag(type);
		tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TextView text = (TextView) v;
				// A disabled view receives no clicks, so the selected tab ignores further taps
				// until another tab is chosen.
				text.setEnabled(false);
				text.setTextColor(mFragment.getResources().getColor(R.color.main_theme_color));
				if (mLastSelected != null) {
					mLastSelected.setEnabled(true);
					mLastSelected.setTextColor(Color.parseColor("#777777"));
				}
				mLastSelected = text;
			}
		});
		// Tab 0 is selected at first; a tab created again keeps the selection it had.
		if (mLastSelected == null ? position == 0 : mLastSelected.getTag() == type) {
			// A tab rebuilt after being destroyed takes over as mLastSelected, so later clicks
			// restore the live view rather than the removed one.
			mLastSelected = tv;
			tv.setEnabled(false);
			tv.setTextColor(mFragment.getResources().getColor(R.color.main_theme_color));
		}
		return tv;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

}
