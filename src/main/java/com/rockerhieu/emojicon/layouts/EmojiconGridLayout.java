/*
 * Relative layout that inflates an emoji grid, fills it with an EmojiAdapter over a given Emojicon
 * array and reports clicks. Every constructor calls init to inflate the layout, and setValues must
 * come after that because it looks up the grid view inside the inflated content. A click reaches
 * the registered listener and the optional recents store through either the adapter's own callback
 * or onItemClick, both resolving the item by grid position.
 */
package com.rockerhieu.emojicon.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.rockerhieu.emojicon.EmojiAdapter;
import com.rockerhieu.emojicon.EmojiconRecents;
import com.rockerhieu.emojicon.R;
import com.rockerhieu.emojicon.emoji.Emojicon;

public class EmojiconGridLayout extends RelativeLayout implements AdapterView.OnItemClickListener {

	public interface OnEmojiconClickedListener {
		void onEmojiconClicked(Emojicon emojicon);
	}
	
	private Emojicon[] mData;
	protected OnEmojiconClickedListener mOnEmojiconClickedListener;
	/**
	 * Receives every clicked emojicon when non-null; left null, clicks are only passed to the
	 * listener.
	 */
	private EmojiconRecents mRecents;
	private boolean mUseSystemDefault = false;

	public EmojiconGridLayout(Context context) {
		super(context);
		init();
	}

	public EmojiconGridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EmojiconGridLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public EmojiconGridLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		init();
	}
	
	public EmojiconGridLayout(Context context, Emojicon[] data, EmojiconRecents recents, boolean useSystemDefault) {
		super(context);
		init();
		setValues(data, recents, useSystemDefault);
	}
	
	/**
	 * The adapter is built with the useSystemDefault argument, kept in mUseSystemDefault.
	 */
	public void setValues(Emojicon[] data, final EmojiconRecents recents, boolean useSystemDefault) {
		mData = data;
		mUseSystemDefault = useSystemDefault;
		setRecents(recents);
		// Returns null unless init has already inflated R.layout.emojicon_grid into this layout.
		final GridView gridView = (GridView) findViewById(R.id.Emoji_GridView);
		EmojiAdapter adapter = new EmojiAdapter(getContext(), mData, mUseSystemDefault);
		adapter.setListener(new EmojiAdapter.OnEmoticonClickListener() {
			
			@Override
			public void onEmoticonClick(int position) {
				if (mOnEmojiconClickedListener != null) {
					mOnEmojiconClickedListener.onEmojiconClicked((Emojicon) gridView.getItemAtPosition(position));
				}
				if (mRecents != null) {
					mRecents.addRecentEmoji(getContext(), (Emojicon) gridView.getItemAtPosition(position));
				}
			}
		});
		gridView.setAdapter(adapter);
		// Registered alongside the adapter callback above; both paths notify the listener first
		// and then record into recents.
		gridView.setOnItemClickListener(this);
	}
	
	/**
	 * Public and overridable, and run by every constructor, so a subclass override runs before the
	 * subclass's own field initializers.
	 */
	public void init() {
		inflate(getContext(), R.layout.emojicon_grid, this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mOnEmojiconClickedListener != null) {
			mOnEmojiconClickedListener.onEmojiconClicked((Emojicon) parent.getItemAtPosition(position));
		}
		if (mRecents != null) {
			mRecents.addRecentEmoji(view.getContext(), (Emojicon) parent.getItemAtPosition(position));
		}
	}

	private void setRecents(EmojiconRecents recents) {
		mRecents = recents;
	}

	public OnEmojiconClickedListener getOnEmojiconClickedListener() {
		return mOnEmojiconClickedListener;
	}

	public void setOnEmojiconClickedListener(OnEmojiconClickedListener onEmojiconClickedListener) {
		mOnEmojiconClickedListener = onEmojiconClickedListener;
	}

}
