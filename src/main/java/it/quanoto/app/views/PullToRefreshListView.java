package it.quanoto.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * ListView that asks for a refresh when it is pulled down while its first row is at the top. It
 * adds no header row, so item positions stay those of the adapter's data and the rows callers add.
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final float PULL_DP = 60;

	private OnRefreshListener mOnRefreshListener;
	private boolean mRefreshing;
	private float mStartY = -1;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	public void onRefreshComplete() {
		mRefreshing = false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mStartY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// The pull is measured from where the list last was at its top.
			if (!isAtTop()) {
				mStartY = ev.getY();
			} else if (mStartY >= 0 && ev.getY() - mStartY > PULL_DP * getResources().getDisplayMetrics().density) {
				mStartY = -1;
				if (!mRefreshing) {
					mRefreshing = true;
					mOnRefreshListener.onRefresh();
				}
			}
			break;
		default:
			mStartY = -1;
		}
		return super.dispatchTouchEvent(ev);
	}

	private boolean isAtTop() {
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
	}
}
