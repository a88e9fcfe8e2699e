package it.quanoto.app.friends;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.quanoto.app.DemoApplication;
import it.quanoto.app.R;
import it.quanoto.app.beans.Friend;
import it.quanoto.app.imageloader.ImageManager;
import it.quanoto.app.utils.Utils;

import java.util.List;

public class MapFriendAdapter extends BaseAdapter {

	private List<Friend> list;
	private DemoApplication context;

    public MapFriendAdapter(List<Friend> list, DemoApplication context) {
        this.list = list;
        this.context = context;
    }

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return list != null ? list.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Always 0; rows are identified only by position.
		return 0;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// There is no view holder, so the views are looked up on every bind.
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.friend_map, null);
		}

		final Friend f = list.get(position);

		TextView name = (TextView) convertView.findViewById(R.id.name);
		// Only a null name falls back to the phone number; an empty or blank name is shown as it
		// is.
		name.setText(f.getName()!= null?f.getName():f.getTel());

		final ImageView iv = (ImageView) convertView
				.findViewById(R.id.userImage);
		
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		final float density = context.getResources().getDisplayMetrics().density;
		// 60 dp radius and 2 dp diff, e.g. density 1.5 gives 90 px and 3 px. The callback below
		// recomputes the same values from density.
		final int radius = (int)(60*context.getResources().getDisplayMetrics().density);
		final int diff = (int)(2*context.getResources().getDisplayMetrics().density);
		
		BitmapDrawable bd=(BitmapDrawable) context.getResources().getDrawable(R.drawable.user_image);
		
		iv.setImageBitmap(Utils.getRoundedBitmap(bd.getBitmap(), radius, diff));
		iv.setTag(f);

		// With no usable URL, the rounded placeholder stays.
		if (f.getImageUrl() != null && f.getImageUrl().trim().length() > 0) {
			// Captured at bind time, so the downloaded image uses the active state of that moment.
			// Only the downloaded image gets the overload that takes active.
			final boolean active = f.isActive();
			ImageManager.getInstance(context).getBitmap(f.getImageUrl(), true,
					new ImageManager.ImageListener() {

						@Override
						public void onSuccess(Bitmap bitmap) {
							// A row reused for another friend meanwhile keeps that friend's picture.
							if (iv.getTag() == f)
								iv.setImageBitmap(Utils.getRoundedBitmap(bitmap, (int)(density*60), (int)(density*2), active));
						}

						@Override
						public void onError() {
						}
					});
		}

		return convertView;
	}
}
