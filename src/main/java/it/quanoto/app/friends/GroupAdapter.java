package it.quanoto.app.friends;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.quanoto.app.MainActivity;
import it.quanoto.app.R;
import it.quanoto.app.beans.FriendGroup;
import it.quanoto.app.imageloader.ImageManager;
import it.quanoto.app.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.List;

public class GroupAdapter extends BaseAdapter {

	private Context context;
	private List<FriendGroup> list;
	private LayoutInflater inflater;
	/**
	 * Weak, so the adapter does not keep the activity alive; clicks do nothing once it is
	 * collected. setActivity must run before any visibility tap, because weak is dereferenced
	 * without a null check.
	 */
	private WeakReference<MainActivity> weak;

	public GroupAdapter(Context c, List<FriendGroup> list, boolean checkable) {
		context = c;
		this.list = list;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setActivity(MainActivity activity) {
		weak = new WeakReference<MainActivity>(activity);
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.group_list_item, null);

			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.userName);
			holder.photo = (ImageView) convertView.findViewById(R.id.userPhoto);
			holder.friends = (TextView) convertView.findViewById(R.id.friends);
			holder.goToChat = (TextView) convertView.findViewById(R.id.chatImg);
			holder.visibility = (ImageView) convertView
					.findViewById(R.id.visibilityImg);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		FriendGroup curr = list.get(position);
		SharedPreferences prefs = context.getSharedPreferences(
				"shared_preferences", Context.MODE_PRIVATE);
		// The badge shows the sum of two per-group counters, e.g. 2 + 3 shows "5". Both are read
		// again on every bind.
		int count = prefs
				.getInt("notification_drin_count" + curr.getId(), 0);
		count = count
				+ prefs.getInt("notification_count" + curr.getId(), 0);
		String title = curr.getName();

		holder.name.setText(title);

		BitmapDrawable bd = (BitmapDrawable) context.getResources()
				.getDrawable(R.drawable.group_placeholder);

		final int radius = (int) (40 * context.getResources()
				.getDisplayMetrics().density);
		// Here diff is 1 dp against a 40 dp radius, e.g. density 3.0 gives diff 3 px and radius
		// 120 px.
		final int diff = (int) context.getResources().getDisplayMetrics().density;
		
		
		holder.photo.setImageBitmap(Utils.getRoundedBitmap(bd.getBitmap(), radius, diff));
		// MapFriendFragment.loadFriendImages reads this tag back as an Integer index into the
		// activity's group list, so it must stay an Integer position.
		holder.photo.setTag(position);

		final ImageView iv = holder.photo;
		ImageManager.getInstance(context).getBitmap(curr.getImageUrl(), true,
				new ImageManager.ImageListener() {

					@Override
					public void onSuccess(Bitmap bitmap) {
						// A row reused for another group meanwhile keeps that group's picture.
						if (Integer.valueOf(position).equals(iv.getTag()))
							iv.setImageBitmap(Utils.getRoundedBitmap(bitmap, radius, diff));
					}

					@Override
					public void onError() {
					}
				});

		// Zero shows the plain chat bubble with no text. Any other count shows the red bubble with
		// the number.
		if (count == 0) {
			holder.goToChat.setText("");
			holder.goToChat.setBackgroundResource(R.drawable.fumetto_chat);
		} else {
			holder.goToChat
					.setBackgroundResource(R.drawable.fumetto_notif_rosso);
			holder.goToChat.setText(Integer.toString(count));
		}

		holder.friends.setText("");

		holder.goToChat.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MainActivity activity = weak.get();
				if (activity != null)
					activity.startActivity(new Intent(activity, ChatActivity.class).putExtra("group", list.get(position)));
			}
		});

		if (curr.isVisible())
			holder.visibility.setImageResource(R.drawable.group_visibility_on);
		else
			holder.visibility.setImageResource(R.drawable.group_visibility_off);

		holder.visibility.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads the group at click time, not at bind time. The adapter does not flip the
				// flag itself, so the icon changes only when the row is bound again.
				FriendGroup fg = list.get(position);
				MainActivity activity = weak.get();
				if (activity != null)
					activity.changeGroupVisibility(fg.getId(), (!fg.isVisible()));
			}
		});

		return convertView;
	}

	static class ViewHolder {
		TextView name, friends, goToChat;
		ImageView photo, visibility;
	}
}
