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
 * Tapping a tab selects its page; a bar under the selected tab follows the pager as it scrolls,
 * and dividers part the tabs. Page changes are passed on to the listener set here, because
 * setViewPager takes the pager's own listener slot.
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
	private float mSelectionOffset;

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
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
		removeAllViews();
		if (viewPager == null) {
			return;
		}
		viewPager.setOnPageChangeListener(new InternalViewPagerListener());
		PagerAdapter adapter = viewPager.getAdapter();
		int padding = (int) (12 * mDensity);
		for (int i = 0; i < adapter.getCount(); i++) {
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
			addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		select(viewPager.getCurrentItem(), 0);
		highlight(viewPager.getCurrentItem());
	}

	private void select(int position, float offset) {
		mSelectedPosition = position;
		mSelectionOffset = offset;
		invalidate();
	}

	private void highlight(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			((TextView) getChildAt(i)).setTextColor(i == position ? Color.WHITE : 0xB3FFFFFF);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getChildCount();
		if (count == 0) {
			return;
		}
		int height = getHeight();
		int inset = height / 4;
		for (int i = 0; i < count - 1; i++) {
			View tab = getChildAt(i);
			mPaint.setColor(mTabColorizer != null ? mTabColorizer.getDividerColor(i) : 0x33FFFFFF);
			canvas.drawRect(tab.getRight(), inset, tab.getRight() + Math.max(1, mDensity), height - inset, mPaint);
		}
		View selected = getChildAt(Math.min(mSelectedPosition, count - 1));
		float left = selected.getLeft();
		float right = selected.getRight();
		int color = mTabColorizer != null ? mTabColorizer.getIndicatorColor(mSelectedPosition) : Color.WHITE;
		if (mSelectionOffset > 0 && mSelectedPosition < count - 1) {
			View next = getChildAt(mSelectedPosition + 1);
			left += mSelectionOffset * (next.getLeft() - left);
			right += mSelectionOffset * (next.getRight() - right);
			color = blend(mTabColorizer != null ? mTabColorizer.getIndicatorColor(mSelectedPosition + 1) : color, color, mSelectionOffset);
		}
		mPaint.setColor(color);
		canvas.drawRect(left, height - 3 * mDensity, right, height, mPaint);
	}

	private static int blend(int to, int from, float ratio) {
		float inverse = 1f - ratio;
		return Color.rgb((int) (Color.red(to) * ratio + Color.red(from) * inverse),
				(int) (Color.green(to) * ratio + Color.green(from) * inverse),
				(int) (Color.blue(to) * ratio + Color.blue(from) * inverse));
	}

	private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {

		private int mScrollState;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			select(position, positionOffset);
			if (mViewPagerPageChangeListener != null) {
				mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			mScrollState = state;
			if (mViewPagerPageChangeListener != null) {
				mViewPagerPageChangeListener.onPageScrollStateChanged(state);
			}
		}

		@Override
		public void onPageSelected(int position) {
			highlight(position);
			if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
				select(position, 0);
			}
			if (mViewPagerPageChangeListener != null) {
				mViewPagerPageChangeListener.onPageSelected(position);
			}
		}
	}
}
