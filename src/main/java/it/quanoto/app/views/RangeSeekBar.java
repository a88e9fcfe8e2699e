/*
 * Turns horizontal touches into a pair of integer values, drawn as a grey track with a coloured
 * segment between two round thumbs. The constructor reads the bounds, and both selections start at
 * them. Every position goes through toX and toValue, which map between the bounds and the track:
 * the space between the paddings, inset by one thumb radius on each side. A touch-down picks a
 * thumb, moves keep updating it, and up or cancel releases it. The setters clamp the same way but
 * do not call the listener.
 */
package it.quanoto.app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import it.quanoto.app.R;

/**
 * Seek bar with two thumbs choosing a range of whole numbers (T is Integer) between android:min
 * and android:max (default 0 and 100). Dragging a thumb moves its value, never past the other
 * one, and tells the listener.
 */
public class RangeSeekBar<T extends Number> extends View {

	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}

	/**
	 * Which thumb the current gesture drags; NONE outside a gesture, and the pressed thumb is
	 * drawn 1.2 times larger.
	 */
	private static final int NONE = 0, MIN = 1, MAX = 2;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Thumb radius of 12 dp in pixels, which also sets the track inset, the stroke width and the
	 * measured size.
	 */
	private final float mRadius;
	private final int mAbsoluteMin;
	private final int mAbsoluteMax;
	private int mSelectedMin;
	private int mSelectedMax;
	private int mPressedThumb = NONE;
	private OnRangeSeekBarChangeListener<T> mListener;

	public RangeSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attribute ids in ascending order, as obtainStyledAttributes needs.
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.max, android.R.attr.min });
		mAbsoluteMax = a.getInt(0, 100);
		mAbsoluteMin = a.getInt(1, 0);
		a.recycle();
		mSelectedMin = mAbsoluteMin;
		mSelectedMax = mAbsoluteMax;
		mRadius = 12 * getResources().getDisplayMetrics().density;
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		mListener = listener;
	}

	@SuppressWarnings("unchecked")
	public T getSelectedMinValue() {
		return (T) Integer.valueOf(mSelectedMin);
	}

	@SuppressWarnings("unchecked")
	public T getSelectedMaxValue() {
		return (T) Integer.valueOf(mSelectedMax);
	}

	public void setSelectedMinValue(T value) {
		// Clamps into [absolute min, selected max] so the thumbs never cross; with bounds 0..100
		// and a max of 40, a value of 70 becomes 40 and -5 becomes 0.
		mSelectedMin = Math.max(mAbsoluteMin, Math.min(value.intValue(), mSelectedMax));
		invalidate();
	}

	public void setSelectedMaxValue(T value) {
		mSelectedMax = Math.min(mAbsoluteMax, Math.max(value.intValue(), mSelectedMin));
		invalidate();
	}

	private float left() {
		return getPaddingLeft() + mRadius;
	}

	private float width() {
		return Math.max(1, getWidth() - getPaddingRight() - mRadius - left());
	}

	private float toX(int value) {
		// Linear map from value to x. With padding 0, a 24 px radius and a 400 px view, left is 24
		// and width is 352, so 50 in 0..100 lands at 24 + 50 * 352 / 100 = 200; the max(1, …)
		// guards keep an empty range or a collapsed view from dividing by zero.
		return left() + (value - mAbsoluteMin) * width() / Math.max(1, mAbsoluteMax - mAbsoluteMin);
	}

	private int toValue(float x) {
		// Inverse of toX, rounded, then clamped so touches beyond either end give the end value; x
		// = 200 in the example gives 50.
		int value = Math.round(mAbsoluteMin + (x - left()) / width() * (mAbsoluteMax - mAbsoluteMin));
		return Math.max(mAbsoluteMin, Math.min(mAbsoluteMax, value));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for 200 dp of width (200 * radius / 12 = 200 * density) and three radii of height
		// plus padding, room for the enlarged thumb.
		int width = resolveSize((int) (200 * mRadius / 12), widthMeasureSpec);
		int height = resolveSize((int) (3 * mRadius) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		int color = getResources().getColor(R.color.main_theme_color);
		mPaint.setStrokeWidth(mRadius / 3);
		mPaint.setColor(Color.LTGRAY);
		canvas.drawLine(left(), y, left() + width(), y, mPaint);
		mPaint.setColor(color);
		canvas.drawLine(toX(mSelectedMin), y, toX(mSelectedMax), y, mPaint);
		canvas.drawCircle(toX(mSelectedMin), y, mPressedThumb == MIN ? mRadius * 1.2f : mRadius, mPaint);
		canvas.drawCircle(toX(mSelectedMax), y, mPressedThumb == MAX ? mRadius * 1.2f : mRadius, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// The nearer thumb is taken; on overlapping thumbs, the side of the touch decides.
			float toMin = Math.abs(x - toX(mSelectedMin));
			float toMax = Math.abs(x - toX(mSelectedMax));
			// An exact tie between two separate thumbs goes to MAX.
			mPressedThumb = toMin < toMax || (toMin == toMax && x < toX(mSelectedMin)) ? MIN : MAX;
			// Stops a scrolling parent from taking over the drag.
			getParent().requestDisallowInterceptTouchEvent(true);
			// fall through: the touched thumb jumps to the touch
		case MotionEvent.ACTION_MOVE:
			int oldMin = mSelectedMin;
			int oldMax = mSelectedMax;
			if (mPressedThumb == MIN) {
				mSelectedMin = Math.min(toValue(x), mSelectedMax);
			} else if (mPressedThumb == MAX) {
				mSelectedMax = Math.max(toValue(x), mSelectedMin);
			}
			invalidate();
			// Only a real change reaches the listener, so moves within one value step stay silent.
			if (mListener != null && (oldMin != mSelectedMin || oldMax != mSelectedMax)) {
				mListener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mPressedThumb = NONE;
			invalidate();
			break;
		}
		// Consuming every event keeps the rest of the gesture coming to this view after
		// ACTION_DOWN.
		return true;
	}
}
