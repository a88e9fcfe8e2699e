package it.quanoto.app.friends;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;

import it.quanoto.app.MainActivity;
import it.quanoto.app.R;
import it.quanoto.app.beans.FriendGroup;
import it.quanoto.app.imageloader.ImageManager;
import it.quanoto.app.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
public class MapFriendFragment extends Fragment {

	private ListView groupList;
	/**
	 * True while the list moves. loadFriendImages checks it before each row and stops, and going
	 * idle loads the images again.
	 */
	private boolean inScroll;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.map_friend_fragment, null);

		groupList = (ListView) v.findViewById(R.id.groupListView);

		groupList
				.setOnScrollListener(new android.widget.AbsListView.OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
						if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
							inScroll = false;
							loadFriendImages();
						} else
							inScroll = true;
					}

					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
					}
				});
		inScroll = false;
		
		final ImageView btn = (ImageView)v.findViewById(R.id.newGroupBtn);
		// Hidden until loadList runs, that is, until a group list has arrived.
		btn.setVisibility(View.INVISIBLE);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AnimatorSet set = Utils.getCoverAnimation(v);
				set.addListener(new Animator.AnimatorListener() {
					
					@Override
					public void onAnimationStart(Animator animation) {						
					}
					
					@Override
					public void onAnimationRepeat(Animator animation) {						
					}
					
					// The next screen opens only after the cover animation ends. It is started
					// from the activity, so the result reaches the activity's onActivityResult,
					// not this fragment's, unless the activity forwards it.
					@Override
					public void onAnimationEnd(Animator animation) {
						Intent intent = new Intent(getActivity(), NewGroupActivity.class);
						// getFriendList must return a Serializable list at runtime, or this cast
						// throws.
						intent.putExtra("current friends", (Serializable)((MainActivity)getActivity()).getFriendList());
						getActivity().startActivityForResult(intent, 0);
					}
					
					@Override
					public void onAnimationCancel(Animator animation) {						
					}
				});
				set.start();				
			}
		});

		return v;
	}

	/**
	 * Ignored while the fragment is detached. A null list is treated as empty, and each call
	 * builds a new adapter.
	 */
	public void loadList(List<FriendGroup> list) {
		if (getActivity() == null)
			return;
		if (!isAdded())
			return;
		
		final ImageView btn = (ImageView)getView().findViewById(R.id.newGroupBtn);
		btn.setVisibility(View.VISIBLE);
		
		TextView empty = (TextView) getView().findViewById(R.id.emptyTextView);
		ProgressBar pb = (ProgressBar) getView()
				.findViewById(R.id.progressBar1);
		pb.setVisibility(View.GONE);

		if (list == null)
			list = new ArrayList<FriendGroup>();

		if (list.size() > 0)
			empty.setVisibility(View.GONE);
		else
			empty.setVisibility(View.VISIBLE);

		GroupAdapter adapter = new GroupAdapter(getActivity()
				.getApplicationContext(), list, true);
		adapter.setActivity((MainActivity) getActivity());
		groupList.setAdapter(adapter);

		// Rows exist as children only after layout. The delay lets the list lay them out after
		// setAdapter, so loadFriendImages finds them.
		Handler start = new Handler();
		start.postDelayed(new Runnable() {

			@Override
			public void run() {
				loadFriendImages();
			}
		}, 500);

		groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MainActivity activity = (MainActivity) getActivity();
				Intent intent = new Intent(activity, FriendGroupActivity.class);
				intent.putExtra("current group", activity.getFriendGroupList().get(position));
				intent.putExtra("current friends", (Serializable) activity.getFriendList());
				activity.startActivityForResult(intent, 0);
			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		MainActivity activity = (MainActivity) getActivity();
		// Each code below needs non-null data. Groups are matched by id and only the first match
		// is changed. FRIEND_ADDED and VISIBILITY_FRIEND copy friends and visibility,
		// VISIBILITY_CHANGED copies only visibility, GROUP_EXIT removes by the "id" extra, and
		// GROUP_CREATED appends the returned group.
		if (resultCode == FriendGroupActivity.FRIEND_ADDED || resultCode == FriendGroupActivity.VISIBILITY_FRIEND) {
			FriendGroup fg = (FriendGroup) data
					.getSerializableExtra("new_group");
			for (int i = 0; i < activity.getFriendGroupList().size(); i++) {
				FriendGroup g = activity.getFriendGroupList().get(i);
				if (g.getId().equals(fg.getId())) {
					g.setFriends(fg.getFriends());
					g.setVisible(fg.isVisible());
					break;
				}
			}
			loadList(activity.getFriendGroupList());
		} else if (resultCode == FriendGroupActivity.VISIBILITY_CHANGED) {
			FriendGroup fg = (FriendGroup) data
					.getSerializableExtra("new_group");
			for (int i = 0; i < activity.getFriendGroupList().size(); i++) {
				FriendGroup g = activity.getFriendGroupList().get(i);
				if (g.getId().equals(fg.getId())) {
					g.setVisible(fg.isVisible());
					break;
				}
			}

			loadList(activity.getFriendGroupList());
		} else if (resultCode == FriendGroupActivity.GROUP_EXIT) {
			String groupId = data.getStringExtra("id");
			for (int i = 0; i < activity.getFriendGroupList().size(); i++) {
				FriendGroup g = activity.getFriendGroupList().get(i);
				if (g.getId().equals(groupId)) {
					// Breaking right after remove keeps the loop index from going stale.
					activity.getFriendGroupList().remove(i);
					break;
				}
			}
			loadList(activity.getFriendGroupList());
		} else if (resultCode == NewGroupActivity.GROUP_CREATED) {
			FriendGroup fg = (FriendGroup) data
					.getSerializableExtra("new_group");
			activity.getFriendGroupList().add(fg);
			loadList(activity.getFriendGroupList());
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	

	public void loadFriendImages() {
		if (getActivity() != null) {
			ImageManager manager = ImageManager.getInstance(getActivity()
					.getApplicationContext());
			// inScroll is checked before each row, so a scroll that starts partway through stops
			// the loop.
			for (int j = 0; j < groupList.getChildCount() && !inScroll; j++) {
				final ImageView image = (ImageView) groupList.getChildAt(j)
						.findViewById(R.id.userPhoto);
				if (image != null) {
					// the row's tag holds its position in the group list
					final int index = (Integer) image.getTag();
					// The tag index is a position in the adapter's list. This lookup relies on the
					// adapter having been built from this same activity list, as loadList is given
					// it.
					FriendGroup fg = ((MainActivity) getActivity()).getFriendGroupList()
							.get(index);

					if (fg.getImageUrl() != null) {
						manager.getBitmap(fg.getImageUrl(), true,
								new ImageManager.ImageListener() {

									@Override
									public void onSuccess(Bitmap bitmap) {
										// Nothing to do once the fragment is gone or the row shows another group.
										if (!isAdded() || !Integer.valueOf(index).equals(image.getTag()))
											return;
										int diff = (int)getResources().getDisplayMetrics().density;
										// The radius is the view's current pixel width, which is 0
										// if the view has not been laid out.
										image.setImageBitmap(Utils.getRoundedBitmap(bitmap, image.getWidth(), diff));
									}

									@Override
									public void onError() {

									}
								});
					}
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (groupList != null) {			
			// Rebinds the visible rows, so badge counts read from preferences are refreshed on
			// return.
			groupList.invalidateViews();
			Handler start = new Handler();
			start.postDelayed(new Runnable() {

				@Override
				public void run() {
					loadFriendImages();
				}
			}, 500);
		}
	}
}
