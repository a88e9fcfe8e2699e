/*
 * Shows one flock's chat: it pages messages in from the server, lets the user send new ones, lists
 * participants in a pager and offers an emoji grid over the soft keyboard. Pages are fetched by
 * GetMessagesTask on a background thread and parsed by ParseMessageTask. handleChat then merges
 * them into FlockAdapter and enables the send button. Sending and the participant lookup go
 * through a Volley queue, which exists only between onAttach and onDetach. Keyboard state is
 * shared through fields set by the layout listeners and read by the emoji button, which sizes its
 * popup from keyboardHeight.
 */
package it.quanoto.app.flocks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.Animator.AnimatorListener;
import com.nineoldandroids.animation.AnimatorSet;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.rockerhieu.emojicon.layouts.EmojiconGridLayout;
import com.rockerhieu.emojicon.layouts.EmojiconsLayout;

import it.quanoto.app.DemoApplication;
import it.quanoto.app.R;
import it.quanoto.app.beans.FlockMessage;
import it.quanoto.app.beans.FlockMessagesRequest;
import it.quanoto.app.beans.FlockMessagesResponse;
import it.quanoto.app.beans.Message;
import it.quanoto.app.beans.SendFlockMessageRequest;
import it.quanoto.app.imageloader.ImageManager;
import it.quanoto.app.imageloader.ImageManager.ImageListener;
import it.quanoto.app.utils.Constants;
import it.quanoto.app.utils.Utils;
import it.quanoto.app.views.PullToRefreshListView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

@SuppressLint({ "InflateParams", "InlinedApi" })
public class FlockFragment extends Fragment implements EmojiconGridLayout.OnEmojiconClickedListener, EmojiconsLayout.OnEmojiconBackspaceClickedListener {

	// Pull-to-refresh list: pulling it loads the next older page, and its visible rows drive
	// loadFriendImages.
	private PullToRefreshListView mListView;
	// Stays null until the first handleChat builds it; sendMessage depends on it, and the send
	// button stays disabled until then.
	private FlockAdapter mAdapter;

	// Emoji grid shown over the keyboard area; it is replaced on each open and dismissed when the
	// keyboard closes.
	private PopupWindow popupWindow;

	// Set by the checkKeyboardHeight listener; the emoji button does nothing while this is false.
	private boolean isKeyboardVisible;
	private boolean emoticonVisible;
	// Height in pixels used for the emoji popup; it starts at 230 dp and is updated only by
	// changeKeyboardHeight.
	private float keyboardHeight;

	// Created in onAttach and stopped and nulled in onDetach, so Volley requests can only be
	// queued while attached.
	private RequestQueue mQueue;
	private String mCurrentFlock;

	private boolean notificationEnabled;

	// One-based page index, sent with a page size of 20; handleChat compares currentPage * 20 with
	// the server's total to set lastPage.
	private int currentPage;
	private boolean lastPage;

	// Keyboard-gap height from the previous layout pass; a drop of more than 50 px from it is read
	// as the keyboard closing.
	int previousHeightDiffrence = 0;

	// Gson fills these two fields by name from each element of the participants array.
	public static class UserInfo {
		String userID;
		String username;
	}

	// Runs the page request on a background thread; the fragment is held weakly so a running
	// request does not keep a closed fragment in memory.
	static class GetMessagesTask extends AsyncTask<String, Void, String> {
		private WeakReference<FlockFragment> weak;

		public GetMessagesTask(FlockFragment activity) {
			this.weak = new WeakReference<FlockFragment>(activity);
		}

		@Override
		protected String doInBackground(String... params) {

			HttpURLConnection urlConnection = null;
			String body = params[0];

			StringBuilder sb = new StringBuilder();
			String sendUrl = Constants.getGET_FLOCK_MESSAGES_URL();
			try {
				URL url = new URL(sendUrl);
				urlConnection = (HttpURLConnection) url.openConnection();
				// Output must be enabled before connect for the request body to be written.
				urlConnection.setDoOutput(true);
				urlConnection.setRequestMethod("POST");
				urlConnection.setUseCaches(false);
				urlConnection.setConnectTimeout(Constants.TIMEOUT);
				urlConnection.setReadTimeout(Constants.TIMEOUT);
				urlConnection.setRequestProperty("Content-Type",
						"application/json");
				urlConnection.connect();

				OutputStreamWriter out = new OutputStreamWriter(
						urlConnection.getOutputStream());
				out.write(body);
				out.close();

				if (urlConnection.getResponseCode() == 200) {

					BufferedReader br = new BufferedReader(
							new InputStreamReader(
									urlConnection.getInputStream(), "utf-8"));
					String responseLine;
					while ((responseLine = br.readLine()) != null)
						sb.append(responseLine + "\n");

					br.close();

					Utils.Log("###getFlockMessages: " + sb.toString());
					return sb.toString();
				} else {
					Utils.Log("###getFlockMessages: "
							+ urlConnection.getResponseMessage());
				}

			} catch (MalformedURLException e) {

				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {

				if (urlConnection != null)
					urlConnection.disconnect();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			FlockFragment act = weak.get();
			if (result != null) {
				if (act != null) {
					ParseMessageTask task = new ParseMessageTask(act);
					// From API 11 a plain execute queues on a serial executor, so the thread pool
					// is named to let this task run beside other AsyncTasks.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
					}
					else
						task.execute(result);
				}
			} else {
				if (act != null && act.isAdded()) {

					Toast.makeText(act.getActivity(),
							act.getString(R.string.get_message_error),
							Toast.LENGTH_LONG).show();
					act.handleChat(null);

				}
			}
		}

	}

	public static class ParseMessageTask extends
	AsyncTask<String, Void, Void> {

		private WeakReference<FlockFragment> weak;
		/**
		 * This stays null if the JSON does not parse. handleChat accepts null and then only clears
		 * the loading state and steps back the page counter.
		 */
		private FlockMessagesResponse response;

		public ParseMessageTask(FlockFragment f) {
			this.weak = new WeakReference<FlockFragment>(f);
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				String resp = params[0];
				Gson gson = new Gson();
				// Any parse error is caught and logged, leaving response null.
				response = gson.fromJson(resp, FlockMessagesResponse.class);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			FlockFragment cf = weak.get();
			// Results are dropped if the fragment was detached while parsing, since handleChat
			// needs its view and activity.
			if (cf != null && cf.isAdded()) {
				cf.handleChat(response);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.flock_fragment, null);

		view.getViewTreeObserver().addOnGlobalLayoutListener(
				new OnGlobalLayoutListener() {

					private int lastDiff = 0;

					@Override
					public void onGlobalLayout() {
						Rect r = new Rect();
						view.getWindowVisibleDisplayFrame(r);
						// Gap between the root view height and the visible frame; above 100 px the
						// soft keyboard is taken to be open.
						int diff = view.getRootView().getHeight()
								- (r.bottom - r.top);

						if (diff > 100) {

							// Scrolls to the newest message only when the gap changes, so repeated
							// layout passes at the same keyboard height do not keep jumping the
							// list.
							if (lastDiff != diff) {
								if (mListView != null && mAdapter != null) {
									goToLast(mAdapter.getMessages(), false);
								}

							}

						}

						lastDiff = diff;
					}
				});

		mListView = (PullToRefreshListView) view
				.findViewById(R.id.flock_listview);

		mListView
		.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// With no older page left, the spinner is just closed; otherwise the page counter
				// advances and the send button stays disabled until handleChat re-enables it.
				if (lastPage) {
					mListView.onRefreshComplete();
				} else {
					currentPage++;
					ImageView sendImg = (ImageView) getView().findViewById(
							R.id.sendFlockMessage);
					if (sendImg != null) {
						sendImg.setEnabled(false);
						loadChat();
					}
				}
			}
		});

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

					loadFriendImages();

				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}

		});

		mListView.setBackgroundResource(R.drawable.shape_chat_bg);

		// The copy-to-clipboard menu on long press is registered only below API 11 or above API
		// 19.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
			mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
						View view, final int position, long id) {

					AlertDialog.Builder builder = new Builder(getActivity());
					String[] items = new String[] { getString(R.string.copy_message) };
					builder.setItems(items, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							Message message = mAdapter.getMessages().get(position);

							Utils.copyToClipboard(message.getText(), getActivity());

						}
					});

					builder.show();

					// Returning false leaves the long press unconsumed.
					return false;
				}
			});
		}

		currentPage = 1;
		lastPage = false;
		emoticonVisible = false;
		isKeyboardVisible = false;

		// Default emoji-popup height: 230 dp, so 460 px at density 2, until a real keyboard height
		// is measured.
		int popupHeight = (int) (230 * getResources().getDisplayMetrics().density);
		changeKeyboardHeight(popupHeight);

		// The flock to show comes from the hosting activity's "flockId" extra; without it no page
		// is loaded here.
		if (getActivity().getIntent() != null) {
			mCurrentFlock = getActivity().getIntent().getStringExtra("flockId");
			loadChat();
		}

		ImageView sendImg = (ImageView) view.findViewById(R.id.sendFlockMessage);
		// Stays disabled until the first handleChat, which also guarantees mAdapter exists before
		// sendMessage runs.
		sendImg.setEnabled(false);

		sendImg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {

				AnimatorSet set = Utils.getCoverAnimation(v);
				set.addListener(new AnimatorListener() {

					@Override
					public void onAnimationStart(Animator arg0) {

					}

					@Override
					public void onAnimationRepeat(Animator arg0) {
					}

					@Override
					public void onAnimationEnd(Animator arg0) {

						// Sending waits for the press animation to end; afterwards the field is
						// cleared, unfocused and the keyboard hidden.
						EditText et = (EditText) getView().findViewById(R.id.flockMessage);
						sendMessage(et.getText().toString());
						et.setText("");
						et.clearFocus();

						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
								Activity.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(et.getWindowToken(), 0);

					}

					@Override
					public void onAnimationCancel(Animator arg0) {
					}

				});

				set.start();

			}
		});

		EditText mexET = (EditText) view.findViewById(R.id.flockMessage);
		// mutate() gives this field its own background drawable, so the white tint does not spread
		// to other views sharing it.
		mexET.getBackground().mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

		ImageView refreshImage = (ImageView) view.findViewById(R.id.refreshIV);

		refreshImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				AnimatorSet set = Utils.getCoverAnimation(v);

				set.addListener(new AnimatorListener() {

					@Override
					public void onAnimationStart(Animator arg0) {

					}

					@Override
					public void onAnimationRepeat(Animator arg0) {
					}

					@Override
					public void onAnimationEnd(Animator arg0) {

						// Reloading is done by resetting to the same flock id, which clears the
						// list and starts again from page 1.
						setCurrentId(mCurrentFlock);


					}

					@Override
					public void onAnimationCancel(Animator arg0) {
					}

				});

				set.start();

			}
		});

		final ImageView keyboardImg = (ImageView) view.findViewById(R.id.switch_flock_keyboard);
		// Hidden until checkKeyboardHeight sees the keyboard open.
		keyboardImg.setVisibility(View.INVISIBLE);

		keyboardImg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {

				if (isKeyboardVisible) {

					AnimatorSet set = Utils.getCoverAnimation(v);

					set.addListener(new AnimatorListener() {

						@Override
						public void onAnimationStart(Animator arg0) {

						}

						@Override
						public void onAnimationRepeat(Animator arg0) {
						}

						@Override
						public void onAnimationEnd(Animator arg0) {

							// Toggles the emoji grid. Opening inflates a fresh popup at
							// keyboardHeight, anchored to the bottom of the host's parent layout,
							// and the icon switches to a keyboard. Closing dismisses the popup and
							// restores the emoticon icon. The host activity must be a
							// MyFlockActivity.
							if (emoticonVisible) {
								keyboardImg.setImageResource(R.drawable.emoticon_icn);

								if (popupWindow != null)
									popupWindow.dismiss();
							} else {

								keyboardImg.setImageResource(R.drawable.keyboard_icn);

								View popupView = getActivity().getLayoutInflater().inflate(R.layout.emoticon_keyboard, null);
								popupWindow = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, (int) keyboardHeight, false);

								EmojiconsLayout layout = (EmojiconsLayout) popupView.findViewById(R.id.emoticonLayout);
								layout.setOnEmojiconBackspaceClickedListener(FlockFragment.this);
								layout.setOnEmojiconClickedListener(FlockFragment.this);
								popupWindow.showAtLocation(((MyFlockActivity) getActivity()).getParentLayout(), Gravity.BOTTOM, 0, 0);

							}

							emoticonVisible = !emoticonVisible;
						}

						@Override
						public void onAnimationCancel(Animator arg0) {
						}

					});

					set.start();

				}

			}

		});

		getParticipants();

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mQueue = Volley.newRequestQueue(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mQueue.stop();
		mQueue = null;
	}

	// Switches to a flock, or reloads the current one. It resets to page 1, empties the adapter,
	// shows the spinner, hides the empty-wall text and fetches participants and the first page
	// again.
	public void setCurrentId(String flockId) {
		mCurrentFlock = flockId;
		currentPage = 1;

		if (mAdapter != null) {
			mAdapter.getMessages().clear();
			mAdapter.notifyDataSetChanged();
		}

		((ProgressBar) getView().findViewById(R.id.flock_waiting))
		.setVisibility(View.VISIBLE);
		((TextView) getView().findViewById(R.id.emptyWall))
		.setVisibility(View.GONE);

		getParticipants();
		loadChat();
	}

	// Hides the soft keyboard for the message field; it does nothing if the view is gone.
	public void closeKeyboard() {

		if (this.getView() != null) {
			EditText et = (EditText) getView().findViewById(R.id.flockMessage);
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
					Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
		}

	}

	// Builds the page request from the stored user id, the current flock, currentPage and a page
	// size of 20, and starts GetMessagesTask. It does nothing if no flock is set.
	private void loadChat() {
		if (mCurrentFlock != null) {

			SharedPreferences prefs = getActivity().getSharedPreferences(
					"shared_preferences", Activity.MODE_PRIVATE);
			Gson gson = new Gson();

			FlockMessagesRequest object = new FlockMessagesRequest();
			object.setUserID(prefs.getString("user_id", ""));
			object.setFlockID(mCurrentFlock);
			object.setPage(currentPage);
			object.setPageSize(20);

			try {
				String body = gson.toJson(object);

				GetMessagesTask task = new GetMessagesTask(this);
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, body);
				}
				else
					task.execute(body);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	// Receives a parsed page, or null on failure, and rebuilds the list state. A non-null page
	// resets the stored flock notification count and decides lastPage. For example, at page 2 with
	// 45 messages in total, 40 < 45 keeps paging; at page 3, 60 >= 45 marks the last page.
	public void handleChat(FlockMessagesResponse response) {
		mListView.onRefreshComplete();

		if (response != null) {
			SharedPreferences prefs = getActivity().getSharedPreferences("shared_preferences", Activity.MODE_PRIVATE);
			prefs.edit().putInt("notification_flock_count", 0).apply();

			if (currentPage * 20 < response.getTotMessages())
				lastPage = false;
			else
				lastPage = true;
		} else if (currentPage > 1) {
			// The page that failed is asked for again on the next pull.
			currentPage--;
		}

		ImageView sendImg = (ImageView) getView().findViewById(R.id.sendFlockMessage);
		sendImg.setEnabled(true);

		((ProgressBar) getView().findViewById(R.id.flock_waiting))
		.setVisibility(View.GONE);

		List<FlockMessage> list = response == null ? null : response.getMessages();
		TextView empty = (TextView) getView().findViewById(R.id.emptyWall);

		int count = mAdapter == null ? 0 : mAdapter.getMessages().size();

		// Nothing to show at all: an empty adapter is attached so the list is usable and the
		// empty-wall text appears.
		if (list == null && count == 0) {

			mAdapter = new FlockAdapter(
					getActivity().getApplicationContext(),
					new ArrayList<FlockMessage>(), this);

			empty.setVisibility(View.VISIBLE);
			mListView.setAdapter(mAdapter);
		} else if (list != null) {

			// The page is reversed in place. On the first load with no adapter, this order is what
			// the list shows. When an adapter exists, the page is joined with the current messages
			// and re-sorted by send time.
			Collections.reverse(list);

			if (mAdapter == null) {
				mAdapter = new FlockAdapter(getActivity()
						.getApplicationContext(), list, this);
				mListView.setAdapter(mAdapter);
			} else {
				list.addAll(mAdapter.getMessages());

				Collections.sort(list, new Comparator<Message>() {

					@Override
					public int compare(Message lhs, Message rhs) {
						// Send times are compared as strings; for the fixed UTC pattern used in
						// sendMessage this gives time order. A pair with a missing time compares
						// as equal.
						return lhs.getSendDateTime() != null && rhs.getSendDateTime() != null ? lhs
								.getSendDateTime().compareTo(
										rhs.getSendDateTime()) : 0;
					}
				});
				mAdapter.setMessages(list);
				mAdapter.notifyDataSetChanged();
			}

			if (mAdapter.getCount() == 0)
				empty.setVisibility(View.VISIBLE);

			// The first page scrolls to the newest message after 1 s. Older pages loaded by
			// pulling leave the scroll position alone and only refresh row images after 400 ms.
			if (currentPage == 1 && list.size() > 0) {
				goToLast(list, true);
			} else {
				if (list.size() > 0) {

					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {

							loadFriendImages();

						}
					}, 400);
				}
			}
		}

	}

	// Shows the participants bar only when the map holds more than one entry; the count goes into
	// the label and the entries into a two-per-page pager.
	private void handleUsers(Map<String, String> map) {
		if (getView() != null) {
			if (map.size() > 1) {
				getView().findViewById(R.id.usersLayout).setVisibility(View.VISIBLE);
				TextView tv = (TextView) getView().findViewById(R.id.participants);
				tv.setText(getString(R.string.flock_participants, map.size()));

				ViewPager container = (ViewPager) getView().findViewById(
						R.id.usersInfoPager);
				Iterator<String> iterator = map.keySet().iterator();

				List<UserInfo> list = new ArrayList<UserInfo>();
				while (iterator.hasNext()) {
					String id = iterator.next();
					String username = map.get(id);
					UserInfo info = new UserInfo();
					info.userID = id;
					info.username = username;
					list.add(info);
				}

				container.setAdapter(new UsersPagerAdaper(getActivity()
						.getApplicationContext(), list));
			} else {
				getView().findViewById(R.id.usersLayout).setVisibility(View.GONE);
			}
		}
	}

	// Selects the last row after 1000 ms if delayed, otherwise on the next loop pass. Row images
	// are loaded 200 ms later, once the new rows are on screen.
	private void goToLast(final List<FlockMessage> list, boolean delayed) {
		// sposto il listview in fondo
		long l = delayed ? 1000 : 0;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mListView.setSelection(list.size() - 1);

				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {

						loadFriendImages();

					}
				}, 200);
			}
		}, l);
	}

	@SuppressWarnings("deprecation")
	private void sendMessage(String message) {

		// Blank or whitespace-only text is refused with a toast.
		if (message != null && message.trim().length() == 0) {
			Toast.makeText(getActivity(), R.string.empty_text, Toast.LENGTH_SHORT).show();
			return;
		}

		DemoApplication application = (DemoApplication) getActivity().getApplication();
		Tracker tracker = application.getDefaultTracker();
		tracker.send(new HitBuilders.EventBuilder()
		.setCategory("Azione")
		.setAction("Chat di Flock")
		.build());

		SharedPreferences prefs = getActivity().getSharedPreferences("shared_preferences", Activity.MODE_PRIVATE);
		final String userID = prefs.getString("user_id", "");

		final FlockMessage mex = new FlockMessage();
		mex.setUserID(userID);
		mex.setText(message);

		Date d = new Date();
		// Timestamp in UTC with a literal Z, the same shape the comparator in handleChat sorts as
		// text.
		SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format1.setTimeZone(TimeZone.getTimeZone("GMT"));
		String currentDate = format1.format(d);

		mex.setSendDateTime(currentDate);
		mex.setSending(true);

		if (mAdapter.getMessages().size() == 0)
			((TextView) getView().findViewById(R.id.emptyWall)).setVisibility(View.GONE);

		mAdapter.getMessages().add(mex);
		mAdapter.notifyDataSetChanged();
		goToLast(mAdapter.getMessages(), true);

		String url = Constants.getSEND_FLOCK_MESSAGE_URL();
		StringRequest r = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
			@Override
			public void onResponse(String resp) {
				Utils.Log("###sendtoflock resp: " + resp);
				if ("ok".equalsIgnoreCase(resp)) {
					mex.setSending(false);
					mAdapter.notifyDataSetChanged();
				} else {
					if (getActivity() != null) {
						Toast.makeText(
								getActivity().getApplicationContext(),
								R.string.send_message_error,
								Toast.LENGTH_LONG).show();
					}
				}

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				int statusCode = 0;
				if (error.networkResponse != null) {
					statusCode = error.networkResponse.statusCode;
				}

				Utils.Log("###sendtoflock error: " + error.toString()
						+ " statusCode=" + statusCode);
				if (getActivity() != null) {
					Toast.makeText(getActivity().getApplicationContext(),
							R.string.send_message_error, Toast.LENGTH_LONG)
							.show();
				}

			}
		}) {
			@Override
			public byte[] getBody() throws AuthFailureError {

				Gson gson = new Gson();

				SendFlockMessageRequest object = new SendFlockMessageRequest();
				object.setUserID(userID);
				object.setFlockID(mCurrentFlock);
				object.setMessage(message);

				byte[] data;
				try {
					data = gson.toJson(object).getBytes("UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					data = "".getBytes();
				}
				return data;
			}

			@Override
			public String getBodyContentType() {
				return "application/json";
			}

		};

		// Timeout of Constants.TIMEOUT, up to 5 retries, backoff multiplier 1.
		RetryPolicy policy = new DefaultRetryPolicy(Constants.TIMEOUT, 5, 1);
		r.setRetryPolicy(policy);
		r.setShouldCache(false);
		mQueue.add(r);
	}

	// Asks the server who is in the current flock and passes the answer to handleUsers. Errors are
	// only logged, and a single retry is allowed.
	private void getParticipants() {
		SharedPreferences prefs = getActivity().getSharedPreferences("shared_preferences", Activity.MODE_PRIVATE);
		final String userID = prefs.getString("user_id", "");

		String url = Constants.getWHO_IN_FLOCK_URL();
		final StringRequest r = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
			@Override
			public void onResponse(String resp) {
				Utils.Log("###whoinflock resp: " + resp);

				try {
					Gson gson = new Gson();
					UserInfo[] infos = gson.fromJson(resp, UserInfo[].class);
					Map<String,String> map = new HashMap<String,String>();
					// Users are keyed by id, so a repeated id keeps only its last username;
					// HashMap order decides the order in the pager.
					for (UserInfo info : infos) {
						map.put(info.userID, info.username);
					}

					handleUsers(map);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				int statusCode = 0;
				if (error.networkResponse != null) {
					statusCode = error.networkResponse.statusCode;
				}

				Utils.Log("###whoinflock error: " + error.toString()
						+ " statusCode=" + statusCode);

			}
		}) {
			@Override
			public byte[] getBody() throws AuthFailureError {

				Gson gson = new Gson();

				// The request body reuses the send-message bean with only user and flock ids set.
				SendFlockMessageRequest object = new SendFlockMessageRequest();
				object.setUserID(userID);
				object.setFlockID(mCurrentFlock);

				byte[] data;
				try {
					data = gson.toJson(object).getBytes("UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					data = "".getBytes();
				}
				return data;
			}

			@Override
			public String getBodyContentType() {
				return "application/json";
			}

		};

		RetryPolicy policy = new DefaultRetryPolicy(Constants.TIMEOUT, 1, 1);
		r.setRetryPolicy(policy);
		r.setShouldCache(false);
		mQueue.add(r);

	}

	// Pager that shows participants two to a page, each with a name and a rounded photo.
	public static class UsersPagerAdaper extends PagerAdapter {

		private List<UserInfo> mList;
		private Context mContext;

		public UsersPagerAdaper(Context context, List<UserInfo> list) {
			mContext = context;
			mList = list;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so identity is enough here.
			return view == object;
		}

		@Override
		public int getCount() {
			// Two users per page, rounded up: 5 users give (5 + 1) / 2 = 3 pages.
			return (mList.size() + 1) / 2;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.flock_users, container, false);

			final UserInfo info1 = mList.get(2 * position);
			TextView name1 = (TextView) view.findViewById(R.id.name1);
			final ImageView iv1 = (ImageView) view.findViewById(R.id.userImage1);
			TextView name2 = (TextView) view.findViewById(R.id.name2);
			final ImageView iv2 = (ImageView) view.findViewById(R.id.userImage2);

			name1.setText(info1.username);

			final BitmapDrawable bd = (BitmapDrawable) mContext.getResources().getDrawable(
					R.drawable.user_image);

			final int radius = (int) (32 * mContext.getResources().getDisplayMetrics().density);
			final int diff = (int) (1 * mContext.getResources().getDisplayMetrics().density);

			iv1.setImageBitmap(Utils.getRoundedBitmap(bd.getBitmap(), radius, diff));

			String imageUrl1 = Constants.getUSER_IMAGE_BASE_URL() + info1.userID
					+ ".jpg";
			ImageManager.getInstance(mContext).getBitmap(imageUrl1, true,
					new ImageListener() {

				@Override
				public void onSuccess(Bitmap bitmap) {

					iv1.setImageBitmap(Utils.getRoundedBitmap(bitmap, radius, diff));
				}

				@Override
				public void onError() {
				}
			});

			if (2 * position + 1 < mList.size()) {

				final UserInfo info2 = mList.get(2 * position + 1);

				name2.setText(info2.username);
				iv2.setImageBitmap(Utils.getRoundedBitmap(bd.getBitmap(), radius, diff));

				String imageUrl2 = Constants.getUSER_IMAGE_BASE_URL()
						+ info2.userID + ".jpg";
				ImageManager.getInstance(mContext).getBitmap(imageUrl2, true,
						new ImageListener() {

					@Override
					public void onSuccess(Bitmap bitmap) {
						iv2.setImageBitmap(Utils.getRoundedBitmap(bitmap, radius, diff));

					}

					@Override
					public void onError() {

					}
				});
			} else {
				name2.setVisibility(View.GONE);
				iv2.setVisibility(View.GONE);
			}

			// Add the view to the ViewPager
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

	}

	// Appends a message that arrived while the chat is open and scrolls to it. If the fragment is
	// detached or no page has loaded yet, the message is not added.
	public void receivedMessage(FlockMessage m) {

		if (isAdded() && mAdapter != null) {
			mAdapter.getMessages().add(m);
			mAdapter.notifyDataSetChanged();
			goToLast(mAdapter.getMessages(), true);
		}

	}

	// Starts photo downloads for the rows now on screen. Rows whose main layout is visible use the
	// other user's photo view; the rest use the user's own. Each tag's to_download flag is cleared
	// once its request starts, so a bound row is requested only once.
	public void loadFriendImages() {

		if (getActivity() == null)
			return;

		ImageManager man = ImageManager.getInstance(getActivity());

		for (int j = 0; j < mListView.getChildCount(); j++) {

			View view = mListView.getChildAt(j);
			View main = view.findViewById(R.id.layout);

			ImageView image;

			if (main != null && main.getVisibility() == View.VISIBLE)
				image = (ImageView) view.findViewById(R.id.userphoto);
			else
				image = (ImageView) view.findViewById(R.id.myphoto);

			if (image != null) {
				FlockAdapter.ImageTag tag = (FlockAdapter.ImageTag) image.getTag();
				if (tag != null && tag.to_download) {

					final ImageView iv = image;
					man.getBitmap(tag.url, true, new ImageListener() {

						@Override
						public void onSuccess(Bitmap bitmap) {
							// Downloaded photos are rounded with a 50 dp radius and a 2 dp inset.
							final int radius = (int) (50 * getResources()
									.getDisplayMetrics().density);
							final int diff = (int) (2 * getResources()
									.getDisplayMetrics().density);
							iv.setImageBitmap(Utils.getRoundedBitmap(bitmap, radius,
									diff));
						}

						@Override
						public void onError() {

						}
					});

					tag.to_download = false;
				}
			}

		}

	}

	public void handleNewFlock(final String currentFlockId) {
		// The new id is taken, and messages reload, only when the update button is pressed.
		final RelativeLayout newRL = (RelativeLayout) getView().findViewById(R.id.newFlockLayout);
		newRL.setVisibility(View.VISIBLE);

		Button btn = (Button) getView().findViewById(R.id.update_button);
		// Each call replaces the listener, so the button uses the most recently announced flock
		// id.
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				newRL.setVisibility(View.GONE);
				setCurrentId(currentFlockId);
			}
		});

	}

	// Heights of 100 px or less are ignored, so a keyboard that is closing cannot shrink the
	// popup.
	private void changeKeyboardHeight(int height) {

		if (height > 100) {
			keyboardHeight = height;
		}

	}

	// Watches the host's parent layout to track the keyboard, with the gap measured as root height
	// minus the visible frame's bottom. For example, with a 1920 px root and a bottom at 1100, the
	// gap is 820: the keyboard counts as open and 820 becomes the popup height. When the gap then
	// falls to 0, the drop of 820 > 50 closes the emoji popup, and the icon is hidden.
	public void checkKeyboardHeight(final View parentLayout) {

		parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {

						if (getView() != null) {
							Rect r = new Rect();
							parentLayout.getWindowVisibleDisplayFrame(r);

							int screenHeight = parentLayout.getRootView().getHeight();
							int heightDifference = screenHeight - (r.bottom);

							final ImageView keyboardImg = (ImageView) getView().findViewById(R.id.switch_flock_keyboard);

							// A sharp fall in the gap means the keyboard went away, so the popup
							// is closed and row images are refreshed after the list settles.
							if (previousHeightDiffrence - heightDifference > 50) {

								if (popupWindow != null) {
									popupWindow.dismiss();
								}

								keyboardImg.setImageResource(R.drawable.emoticon_icn);

								new Handler().postDelayed(new Runnable() {

									@Override
									public void run() {

										loadFriendImages();

									}
								}, 400);

							}

							previousHeightDiffrence = heightDifference;

							if (heightDifference > 100) {

								keyboardImg.setVisibility(View.VISIBLE);
								isKeyboardVisible = true;

								changeKeyboardHeight(heightDifference);

							} else {

								keyboardImg.setVisibility(View.INVISIBLE);

								isKeyboardVisible = false;
								emoticonVisible = false;
							}
						}

					}
				});

	}

	@Override
	public void onEmojiconClicked(Emojicon emojicon) {
		EditText et = (EditText) getView().findViewById(R.id.flockMessage);
		EmojiconsLayout.input(et, emojicon);
	}

	@Override
	public void onEmojiconBackspaceClicked(View v) {
		EditText et = (EditText) getView().findViewById(R.id.flockMessage);
		EmojiconsLayout.backspace(et);
	}

}
