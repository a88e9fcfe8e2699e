/*
 * Shows the people in an event as a list of names with round photos. The list from the activity's
 * intent is shown at once, then a POST with the event and user IDs replaces it with the Friend
 * array the server returns. Row photos start as a rounded placeholder; loadFriendImages fetches
 * the real ones through ImageManager for the rows on screen, when scrolling stops and 500 ms after
 * new data is set. Each row's ImageView carries its URL as a tag, so late image callbacks can be
 * matched to the row.
 */
package it.quanoto.app.menufragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import it.quanoto.app.R;
import it.quanoto.app.beans.CheckinEventRequest;
import it.quanoto.app.beans.Friend;
import it.quanoto.app.imageloader.ImageManager;
import it.quanoto.app.utils.Constants;
import it.quanoto.app.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

public class FriendFragment extends Fragment {
	public static final String CURRENT_GROUP = "current group";
	public static final String CURRENT_FRIENDS = "current friends";
	private ListView listView;
	/**
	 * Created per view in onCreateView, then stopped and cleared in onDetach.
	 */
	private RequestQueue mQueue;

	public static final String CURRENT_ID = "current_id";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.friend, container, false);
		mQueue = Volley.newRequestQueue(getActivity());

		listView = (ListView) rootView.findViewById(R.id.listView1);
		ProgressBar loading = (ProgressBar) rootView
				.findViewById(R.id.progressBar1);
		TextView emptyText = (TextView) rootView.findViewById(R.id.emptytext);
		emptyText.setVisibility(View.GONE);

		// Photos load only when scrolling stops, so rows passing by during a fling start no
		// downloads.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					loadFriendImages();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// ignored

			}
		});

		loading.setVisibility(View.GONE);

		// Unchecked cast; the extra must be a List<Friend> stored under CURRENT_FRIENDS.
		List<Friend> users = (List<Friend>) getActivity().getIntent()
				.getSerializableExtra(CURRENT_FRIENDS);
		SimpleAdapter adapter = new SimpleAdapter(getActivity(), users);
		listView.setAdapter(adapter);

		// The intent list stays shown until the server answers; its rows keep the placeholder
		// until the list is scrolled.
		getPeople(getActivity().getIntent().getStringExtra(CURRENT_ID));

		return rootView;
	}

	private void getPeople(final String eventID) {
		SharedPreferences prefs = getActivity().getSharedPreferences(
				"shared_preferences", Context.MODE_PRIVATE);

		final CheckinEventRequest req = new CheckinEventRequest();
		req.setEventID(eventID);
		// An absent user_id is sent as an empty string.
		req.setUserID(prefs.getString("user_id", ""));

		StringRequest request = new StringRequest(Request.Method.POST,
				Constants.getGET_PEOPLE_IN_EVENT_URL(),
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {

						Utils.Log("###getPeopleInEvent response: " + response);

						try {
							Gson gson = new Gson();
							Friend[] list = gson.fromJson(response,
									Friend[].class);
                            // Gson returns null for an empty response, which leaves the current
                            // list in place.
                            if(list != null) {
                                SimpleAdapter adapter = new SimpleAdapter(getActivity(),
                                        Arrays.asList(list));
                                listView.setAdapter(adapter);
                                // Waits for the ListView to lay out the new adapter's rows, since
                                // loadFriendImages reads its child views.
                                new Handler().postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        loadFriendImages();
                                    }
                                }, 500);
                            }
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Utils.Log("###getPeopleInEvent error: "
								+ error.toString());
					}
				}) {

			@Override
			public String getBodyContentType() {
				return "application/json";
			}

			@Override
			public byte[] getBody() throws AuthFailureError {
				byte[] body;
				Gson gson = new Gson();
				try {
					body = gson.toJson(req).getBytes("UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					body = "".getBytes();
				}
				return body;
			}

		};

		request.setRetryPolicy(Utils.getDefaultPolicy());
		// Each call reaches the server instead of reusing a cached response.
		request.setShouldCache(false);
		mQueue.add(request);

	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Stops the queue's dispatchers so queued requests are not sent after the fragment leaves
		// its activity.
		mQueue.stop();
		mQueue = null;
	}

	private void loadFriendImages() {// load the images of the users visible on
										// the screen
		if (getActivity() == null) {
			return;
		}
		ImageManager man = ImageManager.getInstance(getActivity());
		// The children are only the rows on screen, so off-screen friends start no downloads.
		for (int i = 0; i < listView.getChildCount(); i++) {
			final ImageView image = (ImageView) listView.getChildAt(i)
					.findViewById(R.id.userPhoto);
			if (image == null) {
				continue;
			}
			if (image.getTag() != null) {
				final String imageUrl = (String) image.getTag();
				// With getNewImage true a cached photo older than a day is shown and then
				// refreshed, so onSuccess may run twice for one row.
				man.getBitmap(imageUrl, true, new ImageManager.ImageListener() {

					@Override
					public void onSuccess(Bitmap result) {
						// getResources throws once the fragment is detached, and a download can
						// finish after that, or after the row was bound to another friend.
						if (isAdded() && imageUrl.equals(image.getTag())) {
							int borderRadius = (int) (getResources()
									.getDisplayMetrics().density * 50);
							int borderWidth = (int) (getResources()
									.getDisplayMetrics().density * 2);
							image.setImageBitmap(Utils.getRoundedBitmap(result,
									borderRadius, borderWidth));
						}

					}

					@Override
					public void onError() {
						// IGNORED we don't need error cause if the image is
						// not found we leave the placeholder image
					}
				});
			}
		}

	}

	// Adapter backed by a list of user objects.
	static class SimpleAdapter extends BaseAdapter {
		private List<Friend> mUsers;
		private Context mContext;

		public SimpleAdapter(Context context, List<Friend> users) {
			mContext = context;
			mUsers = users;
		}

		@Override
		public int getCount() {
			return mUsers.size();
		}

		@Override
		public Object getItem(int i) {
			return mUsers.get(i);
		}

		@Override
		public long getItemId(int i) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// Phone and invite views are hidden only when a row is inflated; recycled rows keep
			// that state.
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.contact_list_item, viewGroup,
						false);
				view.findViewById(R.id.phone).setVisibility(View.GONE);
				view.findViewById(R.id.inviteBtn).setVisibility(View.GONE);

			}
			TextView name = (TextView) view.findViewById(R.id.userName);
			name.setTextColor(Color.BLACK);
			ImageView image = (ImageView) view.findViewById(R.id.userPhoto);

			// Friend needs an image url and default image
			Friend f = mUsers.get(i);
			name.setText(f.getUsername());
			String imageUrl = Constants.getUSER_IMAGE_BASE_URL()
					+ f.getUserID() + ".jpg";
			// Rebinding a recycled row replaces the tag, so a callback for its old URL fails the
			// check in loadFriendImages.
			image.setTag(imageUrl);

			BitmapDrawable bd = (BitmapDrawable) mContext.getResources()
					.getDrawable(R.drawable.user_image);
			int borderRadius = (int) (mContext.getResources()
					.getDisplayMetrics().density * 50);
			int borderWidth = (int) (mContext.getResources()
					.getDisplayMetrics().density * 2);
			// The placeholder is set on every bind, so a reused row shows no earlier friend's
			// photo before its own loads.
			image.setImageBitmap(Utils.getRoundedBitmap(bd.getBitmap(),
					borderRadius, borderWidth));

			return view;
		}
	}
}
