package it.quanoto.app.friends;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import it.quanoto.app.DemoApplication;
import it.quanoto.app.R;
import it.quanoto.app.beans.Friend;
import it.quanoto.app.imageloader.ImageManager;
import it.quanoto.app.utils.Utils;

import java.util.List;

@SuppressLint("InflateParams")
public class FriendAdapter extends BaseAdapter {

	private Context context;
	private List<Friend> list;
	private LayoutInflater inflater;
	private boolean checkable;
	/**
	 * Keys and values are both the row index; a key being present means that row is checked.
	 * Indexes refer to the current list and are kept across updateList.
	 */
	private SparseIntArray positions;
	private boolean downloadImg;

	public FriendAdapter(DemoApplication app, Context c, List<Friend> list, boolean checkable, boolean downloadImg) {
		this.context = c;
		this.list = list;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		positions = new SparseIntArray();
		this.checkable = checkable;
		this.downloadImg = downloadImg;
	}
	
	public void updateList(List<Friend> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list == null?0:list.size();
	}

	@Override
	public Object getItem(int position) {
		// Always null; rows map to the list only by position, as getItemId shows.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate( R.layout.friend_list_item, null );

			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.userName);
			holder.photo = (ImageView) convertView.findViewById(R.id.userPhoto);
			holder.check = (CheckBox) convertView.findViewById(R.id.friendCheck);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		Friend curr = list.get(position);
		String title;
		// A null, empty or whitespace-only name falls back to the phone number.
		if(curr.getName() != null && curr.getName().trim().length() > 0)
			title = curr.getName();
		else
			title = curr.getTel();
		
		holder.name.setText(title);
		
		BitmapDrawable bd=(BitmapDrawable) context.getResources().getDrawable(R.drawable.user_image);
		
		// Sizes are in dp converted to pixels, e.g. density 2.0 gives radius 100 px and diff 4 px.
		final int radius = (int)(50*context.getResources().getDisplayMetrics().density);
		final int diff = (int)(2*context.getResources().getDisplayMetrics().density);
		holder.photo.setImageBitmap(Utils.getRoundedBitmap(bd.getBitmap(), radius, diff));
		// The tag is the Friend itself, unlike GroupAdapter, which tags with the position.
		holder.photo.setTag(curr);
		
		if(downloadImg){
			final ImageView iv = holder.photo;
			ImageManager.getInstance(context).getBitmap(curr.getImageUrl(), true, new ImageManager.ImageListener() {
				
				@Override
				public void onSuccess(Bitmap bitmap) {
					// A row reused for another friend meanwhile keeps that friend's picture.
					if (iv.getTag() == curr)
						iv.setImageBitmap(Utils.getRoundedBitmap(bitmap, radius, diff));
				}
				
				@Override
				public void onError() {
				}
			});
		}
		
		if(checkable){
			holder.check.setVisibility(View.VISIBLE);
			// Detach the listener first, or setChecked on a recycled row would fire the previous
			// row's listener and edit positions under that row's index.
			holder.check.setOnCheckedChangeListener(null);
			// Stored values are row indexes, never negative, so the -1 default marks an absent
			// key.
			holder.check.setChecked(positions.get(position, -1)>=0);
			
			holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked)
						positions.put(position, position);
					else
					{
						int index = positions.indexOfKey(position);
						positions.removeAt(index);
					}
				}
				
			});
		}

		return convertView;
	}

	public SparseIntArray getPositions(){
		return positions;
	}

	/**
	 * Marks only the first friend whose id matches. friendId must not be null. It does not notify,
	 * so the checkbox shows the change on the next getView.
	 */
	public void setSelectedFriend(String friendId) {
		for(int i=0; i<list.size(); i++){
			Friend f = list.get(i);
			if(friendId.equals(f.getUserID())){
				positions.put(i, i);
				break;
			}
		}
	}
	
	static class ViewHolder {
		TextView name;		
		ImageView photo;
		CheckBox check;		
	}
}
