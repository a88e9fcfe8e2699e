/*
 * Builds one equally wide bold caption per pager page, then draws dividers and a selection bar
 * over them itself. setViewPager rebuilds the tabs and puts a listener on the pager that updates
 * mSelectedPosition and the text colours before forwarding each callback to the listener given to
 * setOnPageChangeListener. Tab clicks only move the pager, so a selection always arrives through
 * that path. Drawing calls the colorizer, so setCustomTabColorizer must come before tabs are
 * drawn.
 */
package it.quanoto.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip for a ViewPager: one tab per page showing the adapter's page title, sharing the width.
 * Tapping a tab selects its page; a bar marks the selected tab and dividers part the tabs. Page
 * changes are passed on to the listener set here, because setViewPager takes the pager's own
 * listener slot.
 */
public class SlidingTabLayout extends LinearLayout {

	public interface TabColorizer {
		int getIndicatorColor(int position);

		int getDividerColor(int position);
	}

	private final Paint mPaint = new Paint();
	private final float mDensity;
	private TabColorizer mTabColorizer;
	private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
	private int mSelectedPosition;

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		// A LinearLayout skips onDraw unless this is cleared, and the dividers and bar are painted
		// there.
		setWillNotDraw(false);
		mDensity = getResources().getDisplayMetrics().density;
	}

	public void setCustomTabColorizer(TabColorizer tabColorizer) {
		mTabColorizer = tabColorizer;
		invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mViewPagerPageChangeListener = listener;
	}

	@SuppressWarnings("deprecation")
	public void setViewPager(final ViewPager viewPager) {
		// A second call drops the old tabs before building new ones.
		removeAllViews();
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				if (mViewPagerPageChangeListener != null) {
					mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (mViewPagerPageChangeListener != null) {
					mViewPagerPageChangeListener.onPageScrollStateChanged(state);
				}
			}

			@Override
			public void onPageSelected(int position) {
				select(position);
				if (mViewPagerPageChangeListener != null) {
					mViewPagerPageChangeListener.onPageSelected(position);
				}
			}
		});
		PagerAdapter adapter = viewPager.getAdapter();
		int padding = (int) (12 * mDensity);
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each click listener captures its own copy of the index.
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tab.setTypeface(Typeface.DEFAULT_BOLD);
			tab.setAllCaps(true);
			tab.setPadding(padding, padding, padding, padding);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(position);
				}
			});
			// Zero width with weight 1 gives every tab the same share of the strip.
			addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		// Marks the current page at once, since onPageSelected only reports later changes.
		select(viewPager.getCurrentItem());
	}

	private void select(int position) {
		mSelectedPosition = position;
		for (int i = 0; i < getChildCount(); i++) {
			((TextView) getChildAt(i)).setTextColor(i == position ? Color.WHITE : 0xB3FFFFFF);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getChildCount();
		// With no tabs there is nothing to mark, and getChildAt would give null.
		if (count == 0) {
			return;
		}
		int height = getHeight();
		// Dividers go only between neighbours, count - 1 of them, inset by a quarter of the height
		// at top and bottom: at 48 px high they span 12 to 36, and they are one density unit wide,
		// but never under 1 px.
		int inset = height / 4;
		for (int i = 0; i < count - 1; i++) {
			View tab = getChildAt(i);
			mPaint.setColor(mTabColorizer.getDividerColor(i));
			canvas.drawRect(tab.getRight(), inset, tab.getRight() + Math.max(1, mDensity), height - inset, mPaint);
		}
		View selected = getChildAt(mSelectedPosition);
		mPaint.setColor(mTabColorizer.getIndicatorColor(mSelectedPosition));
		// A bar 3 dp high along the bottom edge, under the selected tab only.
		canvas.drawRect(selected.getLeft(), height - 3 * mDensity, selected.getRight(), height, mPaint);
	}
}
