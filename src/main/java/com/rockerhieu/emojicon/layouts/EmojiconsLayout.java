package com.rockerhieu.emojicon.layouts;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.rockerhieu.emojicon.EmojiconRecentsManager;
import com.rockerhieu.emojicon.R;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.rockerhieu.emojicon.emoji.Nature;
import com.rockerhieu.emojicon.emoji.Objects;
import com.rockerhieu.emojicon.emoji.People;
import com.rockerhieu.emojicon.emoji.Places;
import com.rockerhieu.emojicon.emoji.Symbols;

/**
 * Emoji keyboard in the library's emojicons layout: a tab row with a backspace key over a pager
 * holding the recents grid and one grid per emoji set; picks in the set grids go to the recents.
 */
public class EmojiconsLayout extends FrameLayout implements ViewPager.OnPageChangeListener {

	public interface OnEmojiconBackspaceClickedListener {
		void onEmojiconBackspaceClicked(View v);
	}

	private static final int[] TAB_IDS = { R.id.emojis_tab_0_recents, R.id.emojis_tab_1_people,
			R.id.emojis_tab_2_nature, R.id.emojis_tab_3_objects, R.id.emojis_tab_4_cars,
			R.id.emojis_tab_5_punctuation };

	private final EmojiconGridLayout[] mPages;
	private final View[] mTabs = new View[TAB_IDS.length];
	private final ViewPager mPager;
	private OnEmojiconBackspaceClickedListener mOnEmojiconBackspaceClickedListener;

	public EmojiconsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.emojicons, this);
		EmojiconRecentsGridLayout recents = new EmojiconRecentsGridLayout(context);
		mPages = new EmojiconGridLayout[] { recents,
				new EmojiconGridLayout(context, People.DATA, recents, false),
				new EmojiconGridLayout(context, Nature.DATA, recents, false),
				new EmojiconGridLayout(context, Objects.DATA, recents, false),
				new EmojiconGridLayout(context, Places.DATA, recents, false),
				new EmojiconGridLayout(context, Symbols.DATA, recents, false) };

		mPager = (ViewPager) findViewById(R.id.emojis_pager);
		mPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return mPages.length;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(mPages[position]);
				return mPages[position];
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
		});
		mPager.addOnPageChangeListener(this);

		for (int i = 0; i < TAB_IDS.length; i++) {
			final int page = i;
			mTabs[i] = findViewById(TAB_IDS[i]);
			mTabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPager.setCurrentItem(page);
				}
			});
		}
		findViewById(R.id.emojis_backspace).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mOnEmojiconBackspaceClickedListener.onEmojiconBackspaceClicked(v);
			}
		});

		// Opens on the recents when there are any, else on the first set.
		int start = EmojiconRecentsManager.getInstance(context).isEmpty() ? 1 : 0;
		mPager.setCurrentItem(start, false);
		onPageSelected(start);
	}

	public void setOnEmojiconClickedListener(EmojiconGridLayout.OnEmojiconClickedListener listener) {
		for (EmojiconGridLayout page : mPages) {
			page.setOnEmojiconClickedListener(listener);
		}
	}

	public void setOnEmojiconBackspaceClickedListener(OnEmojiconBackspaceClickedListener listener) {
		mOnEmojiconBackspaceClickedListener = listener;
	}

	public static void input(EditText editText, Emojicon emojicon) {
		int start = editText.getSelectionStart();
		int end = editText.getSelectionEnd();
		Editable text = editText.getText();
		if (start < 0) {
			text.append(emojicon.getEmoji());
		} else {
			text.replace(Math.min(start, end), Math.max(start, end), emojicon.getEmoji());
		}
	}

	public static void backspace(EditText editText) {
		editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
	}

	@Override
	public void onPageSelected(int position) {
		for (int i = 0; i < mTabs.length; i++) {
			mTabs[i].setSelected(i == position);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
