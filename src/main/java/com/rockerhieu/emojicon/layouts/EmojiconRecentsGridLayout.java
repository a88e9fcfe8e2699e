/*
 * Grid layout whose contents come from the EmojiconRecentsManager singleton, and which itself acts
 * as a recents store. Pushing an emoji into the manager refreshes the adapter so the grid redraws
 * with the new list.
 */
package com.rockerhieu.emojicon.layouts;

import android.content.Context;
import android.widget.GridView;

import com.rockerhieu.emojicon.EmojiAdapter;
import com.rockerhieu.emojicon.EmojiconRecents;
import com.rockerhieu.emojicon.EmojiconRecentsManager;
import com.rockerhieu.emojicon.R;
import com.rockerhieu.emojicon.emoji.Emojicon;

public class EmojiconRecentsGridLayout extends EmojiconGridLayout implements EmojiconRecents {

	private EmojiAdapter mAdapter;
	private boolean mUseSystemDefault = false;

	public EmojiconRecentsGridLayout(Context context) {
		super(context);
	}
	
	@Override
	public void init() {
	    super.init();
		EmojiconRecentsManager recents = EmojiconRecentsManager.getInstance(getContext());
		mAdapter = new EmojiAdapter(getContext(), recents, mUseSystemDefault);
		
		final GridView gridView = (GridView) findViewById(R.id.Emoji_GridView);
		
        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener(this);
        mAdapter.setListener(new EmojiAdapter.OnEmoticonClickListener() {
			
			@Override
			public void onEmoticonClick(int position) {
				// Only notifies the listener; clicks here are not pushed back into recents.
				if (mOnEmojiconClickedListener != null) {
					mOnEmojiconClickedListener.onEmojiconClicked((Emojicon) gridView.getItemAtPosition(position));
				}
			}
		});
	}

	@Override
	public void addRecentEmoji(Context context, Emojicon emojicon) {
		EmojiconRecentsManager recents = EmojiconRecentsManager.getInstance(context);
		recents.push(emojicon);
		// notify dataset changed
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

}
