package com.rockerhieu.emojicon;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.rockerhieu.emojicon.emoji.Emojicon;

import java.util.Arrays;
import java.util.List;

/**
 * Shows each emojicon in the library's grid item and reports a tap on it by position.
 */
public class EmojiAdapter extends ArrayAdapter<Emojicon> {

	public interface OnEmoticonClickListener {
		void onEmoticonClick(int position);
	}

	private final boolean mUseSystemDefault;
	private OnEmoticonClickListener mListener;

	public EmojiAdapter(Context context, Emojicon[] data, boolean useSystemDefault) {
		this(context, Arrays.asList(data), useSystemDefault);
	}

	public EmojiAdapter(Context context, List<Emojicon> data, boolean useSystemDefault) {
		super(context, R.layout.emojicon_item, data);
		mUseSystemDefault = useSystemDefault;
	}

	public void setListener(OnEmoticonClickListener listener) {
		mListener = listener;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = View.inflate(getContext(), R.layout.emojicon_item, null);
		}
		EmojiconTextView icon = (EmojiconTextView) v.findViewById(R.id.emojicon_icon);
		icon.setUseSystemDefault(mUseSystemDefault);
		icon.setText(getItem(position).getEmoji());
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mListener != null) {
					mListener.onEmoticonClick(position);
				}
			}
		});
		return v;
	}
}
