/*
 * Shows one friend group's chat as a pull-to-refresh list and sends text messages and "drin"
 * notices to it. Page 1 is first drawn from a per-group file cache, then from the server, while
 * older pages load on pull and are merged in by send time; every result flows through
 * GetMessagesTask or GetCacheMessagesTask, then ParseMessageTask, and finally handleChat. Outgoing
 * messages go through a Volley queue that exists only between onAttach and onDetach. Layout
 * listeners track the soft keyboard's height so an emoji popup can cover the same area, and
 * avatars load for on-screen rows only.
 */
package it.quanoto.app.friends;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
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
import com.google.gson.Gson;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.rockerhieu.emojicon.layouts.EmojiconGridLayout;
import com.rockerhieu.emojicon.layouts.EmojiconsLayout;

import it.quanoto.app.DemoApplication;
import it.quanoto.app.MainActivity;
import it.quanoto.app.R;
import it.quanoto.app.beans.Friend;
import it.quanoto.app.beans.FriendGroup;
import it.quanoto.app.beans.GroupMessages;
import it.quanoto.app.beans.GroupMessagesRequest;
import it.quanoto.app.beans.Message;
import it.quanoto.app.beans.SendMessageRequest;
import it.quanoto.app.imageloader.ImageManager;
import it.quanoto.app.utils.Constants;
import it.quanoto.app.utils.Utils;
import it.quanoto.app.views.PullToRefreshListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;

@SuppressLint({"InflateParams", "InlinedApi"}) public class ChatFragment extends Fragment implements EmojiconGridLayout.OnEmojiconClickedListener, EmojiconsLayout.OnEmojiconBackspaceClickedListener {
	// Created in onAttach and stopped and nulled in onDetach, so sendMessage only works while the
	// fragment is attached.
	private RequestQueue mQueue;
	// One-based index of the 20-message page last requested; pulling to refresh raises it and a
	// failed pull lowers it again.
	private int currentPage;
	private boolean lastPage, onRefresh, emoticonVisible, isKeyboardVisible;
	private FriendGroup mCurrentGroup;
	private PullToRefreshListView mListView;
	private ChatAdapter mAdapter;
	// Height in pixels for the emoji popup; it starts at 230dp and is later replaced by the
	// measured keyboard height.
	private float keyboardHeight;
	
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.chat_map, null);
		// The height difference between the root view and the visible frame grows when the soft
		// keyboard opens; each new value above 100 px scrolls to the newest message so it stays
		// above the keyboard.
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			private int lastDiff = 0;
            @Override public void onGlobalLayout() {
                Rect r = new Rect();
                view.getWindowVisibleDisplayFrame(r);
                int heightDiff = view.getRootView().getHeight() - (r.bottom - r.top);
                if (heightDiff > 100 && lastDiff != heightDiff && mListView != null && mAdapter != null) goToLast(mAdapter.getMessages().size(), false);
                lastDiff = heightDiff;
            }
        });

		mListView = (PullToRefreshListView) view.findViewById(R.id.pull_to_refresh_listview);
		mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		mListView.setStackFromBottom(true);
		// Pulling down loads the next older page unless the last server response already covered
		// every message.
		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() { @Override public void onRefresh() {
        if (lastPage) mListView.onRefreshComplete();
        else {
			onRefresh = true; currentPage++;
			((ImageView) view.findViewById(R.id.sendMessage)).setEnabled(false);
			loadChat();
        }
		}});
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() { 
			@Override public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Avatars are fetched only when scrolling stops.
				if (scrollState == SCROLL_STATE_IDLE) loadFriendImages();
			}
			@Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }
		});
		mListView.setBackgroundResource(R.drawable.shape_chat_bg);
		
		// The copy menu is attached only below Honeycomb or above KitKat.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
			mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() { @Override public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setItems(new String[]{getString(R.string.copy_message)}, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, final int which) {
						// The item is read when the menu entry is chosen, so it is the message now
						// at that position in the adapter.
						final Message message = mAdapter.getMessages().get(position);
						Utils.copyToClipboard(message.getText(), getActivity());
					}
				});
				builder.show();
				// Returning false leaves the long-press unconsumed.
				return false;
			}});
		}

		currentPage = 1;
		lastPage = false;
		onRefresh = false;
		emoticonVisible = false;
		isKeyboardVisible = false;
		// Default popup height of 230dp; at a density of 2.0 this is 460 px, which passes the 100
		// px floor in changeKeyboardHeight.
		final int keyboardheight = (int) (230 * getResources().getDisplayMetrics().density);
		changeKeyboardHeight(keyboardheight);
		checkKeyboardHeight(((MainActivity) getActivity()).getParentLayout());
		
		// Without a "group" argument nothing loads until setCurrentGroup is called.
		if (getArguments() != null) {
			mCurrentGroup = (FriendGroup) getArguments().getSerializable("group");
			loadChat();
		}

		final ImageView sendImg = (ImageView) view.findViewById(R.id.sendMessage);
		// Starts disabled and is enabled by handleChat once a load finishes, so no message is sent
		// before the list and adapter exist.
		sendImg.setEnabled(false);
		sendImg.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
			final AnimatorSet set = Utils.getCoverAnimation(v);
			set.addListener(new Animator.AnimatorListener() {
				@Override public void onAnimationStart(Animator arg0) { }
				@Override public void onAnimationRepeat(Animator arg0) { }
				// The message is sent only after the press animation ends; the field is then
				// cleared and the keyboard hidden.
				@Override public void onAnimationEnd(Animator arg0) {
					final EditText et = (EditText) view.findViewById(R.id.message);
					sendMessage(et.getText().toString(), false);
					et.setText("");
					et.clearFocus();
					final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
				}
				@Override public void onAnimationCancel(Animator arg0) { }
			});
			set.start();
		}});

		final ImageView keyboardImg = (ImageView) view.findViewById(R.id.switch_keyboard);
		keyboardImg.setVisibility(View.INVISIBLE);
		keyboardImg.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
			// The emoji popup is offered only while the soft keyboard is open, since its height
			// and position copy the keyboard's.
			if (!isKeyboardVisible) return;
			final AnimatorSet set = Utils.getCoverAnimation(v);
			set.addListener(new Animator.AnimatorListener() {
				@Override public void onAnimationStart(Animator arg0) { }
				@Override public void onAnimationRepeat(Animator arg0) { }
				@Override public void onAnimationEnd(Animator arg0) {
					// Toggles between the emoji popup and the plain keyboard; the icon shows the
					// mode a further tap will switch to.
					if (emoticonVisible) {
						keyboardImg.setImageResource(R.drawable.emoticon_icn);
						if (popupWindow != null) popupWindow.dismiss();
					} else {
						keyboardImg.setImageResource(R.drawable.keyboard_icn);
						final View layout = getActivity().getLayoutInflater().inflate(R.layout.emoticon_keyboard, null);
						// The popup is not focusable (last argument false), so the EditText keeps
						// focus and the keyboard stays open beneath it.
						popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, (int) keyboardHeight, false);
						
						EmojiconsLayout emoticonLayout = (EmojiconsLayout) layout.findViewById(R.id.emoticonLayout);
						emoticonLayout.setOnEmojiconBackspaceClickedListener(ChatFragment.this);
						emoticonLayout.setOnEmojiconClickedListener(ChatFragment.this);
						popupWindow.showAtLocation(((MainActivity) getActivity()).getParentLayout(), Gravity.BOTTOM, 0, 0);
					}
					emoticonVisible = !emoticonVisible;
				}
				@Override public void onAnimationCancel(Animator arg0) { }
			});
			set.start();
		}});
		return view;
	}
	
	@Override public void onAttach(Activity activity) {
		super.onAttach(activity);
		mQueue = Volley.newRequestQueue(activity);
	}
	
	@Override public void onDetach() {
		super.onDetach();
		mQueue.stop();
		mQueue = null;
	}
	
	// Switches to another group: resets paging, empties the current list at once and starts a
	// fresh page-1 load.
	public void setCurrentGroup(final FriendGroup group) {
		mCurrentGroup = group;
		currentPage = 1;
		if (mAdapter != null) { mAdapter.getMessages().clear(); mAdapter.notifyDataSetChanged(); }
		loadChat();
	}
	
	public FriendGroup getCurrentGroup() {
		return mCurrentGroup;
	}
	
	// Last keyboard height difference seen by checkKeyboardHeight; a drop of more than 50 px since
	// the previous layout means the keyboard closed.
	int previousHeightDiffrence = 0;
	private PopupWindow popupWindow;
	
	// Builds the paged request for currentPage and starts GetMessagesTask; for page 1 it first
	// starts GetCacheMessagesTask so cached messages can show before the network reply arrives.
	private void loadChat() {
		if (mCurrentGroup == null) return;
		if (currentPage == 1) {
			final GetCacheMessagesTask cachetask = new GetCacheMessagesTask(this);
			// Above API 10 the thread pool executor runs the cache read and the network fetch in
			// parallel rather than one after another.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) cachetask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mCurrentGroup.getId());
			else cachetask.execute(mCurrentGroup.getId());
		}
		
		final SharedPreferences prefs = getActivity().getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
		final Gson gson = new Gson();
		final GroupMessagesRequest object = new GroupMessagesRequest();
		// The stored user ID falls back to an empty string if none is saved.
		object.setUserID(prefs.getString("user_id", ""));
		object.setGroupID(mCurrentGroup.getId());
		object.setPage(currentPage);
		object.setPageSize(20);
		try {
			final String body = gson.toJson(object);
			// Only a page-1 response is written to the cache file, so the cache always holds the
			// newest page.
			final GetMessagesTask task = new GetMessagesTask(this, currentPage == 1);
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, body, mCurrentGroup.getId());
			else task.execute(body, mCurrentGroup.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Single sink for every load result: response is null when the fetch or parsing failed, and
	// fromCache marks data read from the cache file.
	public void handleChat(final GroupMessages response, boolean fromCache) {
		// The refresh spinner closes on any result, including cached, unparsable or failed ones.
		if (onRefresh) {
			mListView.onRefreshComplete();
			onRefresh = false;
		}
		// Paging state and unread-count bookkeeping change only on a fresh server reply, never on
		// cached data.
		if (response != null && !fromCache) {
			// Example: with 45 messages in total, page 2 covers 40, which is less than 45, so more
			// remain; page 3 covers 60, so it is the last page.
			if ((currentPage * 20) < response.getTotMessages()) lastPage = false;
			else lastPage = true;
			
			final SharedPreferences prefs = getActivity().getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
			final int mexNotRead = prefs.getInt("notification_count" + mCurrentGroup.getId(), 0);
			int totNotRead = prefs.getInt("notification_count", 0);
			final int drinNotRead = prefs.getInt("notification_drin_count" + mCurrentGroup.getId(), 0);
			int totDrinNotRead = prefs.getInt("notification_drin_count", 0);
			final SharedPreferences.Editor edit = prefs.edit();
            edit.remove("notification_count" + mCurrentGroup.getId());
            edit.remove("notification_drin_count" + mCurrentGroup.getId());
            // Removes this group's unread counts from the global totals, clamped at zero; a total
            // of 7 with 3 unread here leaves 4.
            totNotRead = totNotRead - mexNotRead;
            if (totNotRead < 0) totNotRead = 0;
            edit.putInt("notification_count", totNotRead);
            totDrinNotRead = totDrinNotRead - drinNotRead;
            if (totDrinNotRead < 0) totDrinNotRead = 0;
            edit.putInt("notification_drin_count", totDrinNotRead);
            edit.apply();
            
            if (currentPage == 1) handleGroupName(prefs);
		}
		
		((ImageView) getView().findViewById(R.id.sendMessage)).setEnabled(true);
		((ProgressBar) getView().findViewById(R.id.waiting)).setVisibility(View.GONE);
		final List<Message> list = response == null ? null : response.getMessages();
		final TextView empty = (TextView) getView().findViewById(R.id.emptyText);
        final int count = mAdapter == null ? 0 : mAdapter.getMessages().size();
        final HashMap<String, String> map = new HashMap<>();
        // Maps user ID to display name so the adapter can label messages; null entries in the
        // friend list are skipped.
        for (final Friend f: mCurrentGroup.getFriendList()) {
        	if (f != null) map.put(f.getUserID(), f.getName());
        }
        // With nothing loaded and nothing shown, an empty adapter is installed so sendMessage and
        // receivedMessage still have a list to add to.
        if (list == null && count == 0) {
        	mAdapter = new ChatAdapter(getActivity().getApplicationContext(), new ArrayList<Message>(), map, this);
        	empty.setVisibility(View.VISIBLE);
    		mListView.setAdapter(mAdapter);
        } else if (list != null) {
        	// The page is reversed before display, and the list stacks from the bottom.
        	Collections.reverse(list);
        	// For an older page, messages already shown are appended and the whole list is sorted
        	// by its send-time strings compared as text; when the left time is null the comparator
        	// returns 0 and leaves that pair as it is.
        	if (mAdapter != null && currentPage != 1) {
				list.addAll(mAdapter.getMessages());
				Collections.sort(list, new Comparator<Message>() { public int compare(final Message lhs, final Message rhs) { return lhs.getSendDateTime() != null ? lhs.getSendDateTime().compareTo(rhs.getSendDateTime()) : 0; }});
				mAdapter.setMessages(list);
				mAdapter.notifyDataSetChanged();
			} else {
				// Page 1, from the cache or the server, replaces the adapter and the whole list.
				mAdapter = new ChatAdapter(getActivity().getApplicationContext(), list, map, this);
				mListView.setAdapter(mAdapter);
			}
        	if (mAdapter.getCount() == 0) empty.setVisibility(View.VISIBLE);
        	// Waits 400 ms so the list can lay out its rows before avatars for visible rows are
        	// requested.
        	if (list.size() > 0) new Handler().postDelayed(new Runnable() { @Override public void run() { loadFriendImages(); }}, 400);
        }
	}

	// Removes the current group's name from the ";;;;"-joined list of groups with pending
	// notifications. StringTokenizer treats each ';' as a delimiter, so runs of them split the
	// names. The names pass through a HashMap, so duplicates collapse and the rewritten order can
	// differ. The value is rewritten only if the name was present.
	private void handleGroupName(final SharedPreferences prefs) {
		final String currentGroups = prefs.getString("notification_groups", "");
		if (currentGroups.length() > 0) {
			boolean trovato = false;
			final StringTokenizer st = new StringTokenizer(currentGroups, ";;;;");
			final HashMap<String, Integer> groupnameMap = new HashMap<String, Integer>();
			while (st.hasMoreElements()) {
				final String object = (String) st.nextElement();
				if (object.equals(mCurrentGroup.getName())) trovato = true;
				groupnameMap.put(object, 0);
			}
			if (trovato) {
				groupnameMap.remove(mCurrentGroup.getName());
				String newVal = "";
				int count = 0;
				for (final String name: groupnameMap.keySet()) {
					if (count > 0) newVal += ";;;;";
					newVal += name;
					count++;
				}
			    prefs.edit().putString("notification_groups", newVal).apply();
			}
		}
	}

	// Scrolls to the row at size - 1, right away or after 1000 ms, then requests avatars 200 ms
	// later once the rows are bound.
	private void goToLast(final int size, boolean delayed) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mListView.setSelection(size - 1);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						loadFriendImages();
					}
				}, 200);
			}
		}, delayed ? 1000 : 0);
	}

	// Adds the message to the list at once with a sending flag and then posts it with Volley; a
	// reply of "ok" clears the flag. A "drin" has a null text and passes the blank check because
	// that check needs a non-null text.
	private void sendMessage(final String message, final boolean isDrin) {
		if (message != null && message.trim().length() == 0) {
			Toast.makeText(getActivity(), R.string.empty_text, Toast.LENGTH_SHORT).show();
			return;
		}
		
		final SharedPreferences prefs = this.getActivity().getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
		final String userID = prefs.getString("user_id", "");
		final Message mex = new Message();
		mex.setUserID(userID);
		mex.setText(message);
		final Date d = new Date();
		// UTC timestamp with milliseconds; the same string is shown locally and sent to the
		// server.
		final SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format1.setTimeZone(TimeZone.getTimeZone("GMT"));
		final String currentDate = format1.format(d);
		mex.setSendDateTime(currentDate);
		mex.setSending(true);
		mex.setType(isDrin ? "DRIN" : "CHAT");
		if (mAdapter.getMessages().size() == 0) ((TextView) getView().findViewById(R.id.emptyText)).setVisibility(View.GONE);
		mAdapter.getMessages().add(mex);
		mAdapter.notifyDataSetChanged();
		goToLast(mAdapter.getMessages().size(), true);
		final String s = isDrin ? Constants.getSEND_DRIN_URL() : Constants.getSEND_MESSAGE_URL();
		final StringRequest request = new StringRequest(Request.Method.POST, s, new Response.Listener<String>() {
			@Override public void onResponse(String response) {
				Utils.Log("###sendtogroup resp: " + response);
				if ("ok".equalsIgnoreCase(response)) {
					mex.setSending(false);
					mAdapter.notifyDataSetChanged();
					// The sent drin's group is passed to DemoApplication only when the host
					// activity is ChatActivity.
					if (isDrin && getActivity() != null && getActivity().getClass().equals(ChatActivity.class)) DemoApplication.setDrinGroup(mCurrentGroup);
					new Handler().postDelayed(new Runnable() { @Override public void run() { loadFriendImages(); }}, 200);
				} else if (getActivity() != null) {
					// A reply of "NO" means the send limit was reached; any other reply except
					// "ok" counts as a failure, and the message keeps its sending flag.
					if ("NO".equalsIgnoreCase(response)) Toast.makeText(getActivity().getApplicationContext(), R.string.send_message_limit_reached, Toast.LENGTH_LONG).show();
					else Toast.makeText(getActivity().getApplicationContext(), R.string.send_message_error, Toast.LENGTH_LONG).show();
				}
			}
		}, new Response.ErrorListener() {
			@Override public void onErrorResponse(VolleyError error) {
				Utils.Log("###sendtogroup error: " + error.toString());
				if (getActivity() != null) Toast.makeText(getActivity().getApplicationContext(), R.string.send_message_error, Toast.LENGTH_LONG).show();
			}
		}) {
			// Built when Volley sends the request; for a drin only the user and group IDs are set,
			// with no text or time.
			@Override public byte[] getBody() throws AuthFailureError {
				final Gson gson = new Gson();
				final SendMessageRequest object = new SendMessageRequest();
				object.setUserID(userID);
				object.setGroupID(mCurrentGroup.getId());
				if (!isDrin) {
					object.setMessage(message);
					object.setSendDateTime(currentDate);
				}
				byte[] stringBody = null;
				try {
					stringBody = gson.toJson(object).getBytes("UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					stringBody = "".getBytes();
				}
				return stringBody;
			}
			@Override public String getBodyContentType() { return "application/json"; }
		};
		// DefaultRetryPolicy with up to 5 retries and a backoff multiplier of 1.0, so every try
		// uses the same timeout.
		final RetryPolicy policy = new DefaultRetryPolicy(Constants.TIMEOUT, 5, 1.0f);
		request.setRetryPolicy(policy);
		request.setShouldCache(false);
		mQueue.add(request);
	}

	// Adds a pushed message to the end of the list only while the fragment is added and has an
	// adapter; otherwise the message is not shown.
	public void receivedMessage(final Message m) {
		if (isAdded() && mAdapter != null) {
			final TextView empty = (TextView) getView().findViewById(R.id.emptyText);
			if (empty != null) empty.setVisibility(View.GONE);
			mAdapter.getMessages().add(m);
			mAdapter.notifyDataSetChanged();
			goToLast(mAdapter.getMessages().size(), true);
		}
	}

	public void sendDrin() {
		sendMessage(null, true);
	}
	
	// Reads the page-1 cache file "<groupId>.dat" from the app cache directory off the UI thread
	// and passes the text to ParseMessageTask with fromCache set. It holds the fragment weakly so
	// it does not keep a closed screen alive.
	static class GetCacheMessagesTask extends AsyncTask<String, Void, String> {
		private WeakReference<ChatFragment> weak;
		
		public GetCacheMessagesTask(final ChatFragment fragment) {
			weak = new WeakReference<ChatFragment>(fragment);
		}
		
		@Override protected String doInBackground(String... params) {
			final String groupId = params[0];
			final ChatFragment cf = weak.get();
			// A missing file, or a fragment that is gone or detached, yields null, and nothing is
			// shown from the cache.
			if (cf == null || !cf.isAdded()) return null;

			FileInputStream fis = null;
			try {
				final Context ctx = cf.getActivity().getApplicationContext();
				final File dir = ctx.getCacheDir();
				fis = new FileInputStream(dir.getAbsolutePath() + "/" + groupId + ".dat");

				String resp = "";
				// Read as characters, so a character whose bytes cross a buffer boundary stays whole.
				final InputStreamReader reader = new InputStreamReader(fis);
				final char[] buffer = new char[1024];
				int charsRead;
				while ((charsRead = reader.read(buffer, 0, buffer.length)) > 0) resp += new String(buffer, 0, charsRead);
				return resp;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					fis.close();
				} catch (Exception e) { }
			}
			return null;
		}

		@Override protected void onPostExecute(final String result) {
			final ChatFragment cf = weak.get();
			if (result == null || cf == null) return;
			final ParseMessageTask task = new ParseMessageTask(cf, true);
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
			else task.execute(result);
		}
	}
	
	// POSTs the JSON request body to the group-messages URL with HttpURLConnection on a background
	// thread and returns the reply text, or null on a non-200 status or any exception.
	static class GetMessagesTask extends AsyncTask<String, Void, String> {
		private WeakReference<ChatFragment> weak;
		private boolean saveCache;
		private Context context;

		public GetMessagesTask(final ChatFragment fragment, boolean saveCache) {
			weak = new WeakReference<ChatFragment>(fragment);
			// The application context is taken while the fragment is certainly attached, so the
			// cache can be written even if the fragment goes away during the request.
			context = fragment.getActivity().getApplicationContext();
			this.saveCache = saveCache;
		}

		@Override protected String doInBackground(String... params) {
			HttpURLConnection urlConnection = null;
			final String body = params[0];
			final String groupId = params[1];
			final StringBuilder sb = new StringBuilder();
			final String sendUrl = Constants.getGET_GROUP_MESSAGES_URL();
			try {
				URL url = new URL(sendUrl);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setDoOutput(true);
				urlConnection.setRequestMethod("POST");
				urlConnection.setUseCaches(false);
				urlConnection.setConnectTimeout(Constants.TIMEOUT);
				urlConnection.setReadTimeout(Constants.TIMEOUT);
				urlConnection.setRequestProperty("Content-Type", "application/json");
				urlConnection.connect();
				
				final OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
				out.write(body);
				out.close();
				
				int HttpResult = urlConnection.getResponseCode();
				if (HttpResult == HttpURLConnection.HTTP_OK) {
					BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(),"utf-8"));
					String line = null;
					while ((line = br.readLine()) != null) sb.append(line + "\n");
					br.close();
					Utils.Log("###getGroupMessages: " + sb.toString());
					//Save cache
					if (saveCache) {
						FileOutputStream fileOut = null;
						try {
							File cacheDir = context.getCacheDir();
							File f = new File(cacheDir.getAbsolutePath() + "/" + groupId + ".dat");
							fileOut = new FileOutputStream(f);
							// Written with the platform's default charset, which is also what
							// GetCacheMessagesTask's InputStreamReader reads with.
							fileOut.write(sb.toString().getBytes());
							fileOut.flush();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							try {
								fileOut.close();
							} catch (Exception e) { }
						}
					}
					return sb.toString();
				} else Utils.Log("###getGroupMessages: " + urlConnection.getResponseMessage());
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				if (urlConnection != null) urlConnection.disconnect();
			}
			return null;
		}

		@Override protected void onPostExecute(final String result) {
			final ChatFragment cf = weak.get();
			if (result != null) {
				// A reply that arrives after the fragment has been collected is dropped.
				if (cf == null) return;
				final ParseMessageTask task = new ParseMessageTask(cf, false);
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
				else task.execute(result);
			} else if (cf != null && cf.isAdded()) {
				Toast.makeText(cf.getActivity(), cf.getString(R.string.get_message_error), Toast.LENGTH_LONG).show();
				// The failed page is asked for again on the next pull; the screen leaves its waiting state.
				if (cf.onRefresh) cf.currentPage--;
				cf.handleChat(null, false);
			}
		}
	}

	// Parses the reply JSON into GroupMessages with Gson off the UI thread; on a parse error
	// response stays null and handleChat treats it as a failed load.
	public static class ParseMessageTask extends AsyncTask<String, Void, Void> {
		private GroupMessages response;
		private WeakReference<ChatFragment> weak;
		private boolean fromCache;
		
		public ParseMessageTask(final ChatFragment f, boolean fromCache) {
			weak = new WeakReference<ChatFragment>(f);
			this.fromCache = fromCache;
		}
		
		@Override protected Void doInBackground(String... params) {
			try {
				final String resp = params[0];
				final Gson gson = new Gson();
				response = gson.fromJson(resp, GroupMessages.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override protected void onPostExecute(final Void result) {
			super.onPostExecute(result);
			final ChatFragment cf = weak.get();
			// Delivered only while the fragment is still added, since handleChat uses getView and
			// the activity.
			if (cf != null && cf.isAdded()) cf.handleChat(response, fromCache);
		}
	}
	
	// Requests avatars only for rows currently on screen. A visible R.id.layout marks another
	// user's message (userphoto) and otherwise the own-message photo is used. Clearing to_download
	// stops the same tag from being fetched twice.
	public void loadFriendImages() {
		if (getActivity() == null) return;
		
		final ImageManager man = ImageManager.getInstance(getActivity());
		for (int j = 0; j < mListView.getChildCount(); j++) {
			final View view = mListView.getChildAt(j);
			final View main = view.findViewById(R.id.layout);
			ImageView image;
			if (main != null && main.getVisibility() == View.VISIBLE) image = (ImageView) view.findViewById(R.id.userphoto);
			else image = (ImageView) view.findViewById(R.id.myphoto);
			if (image != null) {
				final ChatAdapter.ImageTag tag = (ChatAdapter.ImageTag) image.getTag();
				final ImageView iv = image;
				// Assumes every found avatar ImageView carries a ChatAdapter.ImageTag set by the
				// adapter.
				if (tag.to_download) {
					man.getBitmap(tag.url, true, new ImageManager.ImageListener() {
						@Override public void onSuccess(Bitmap bitmap) {
							if (!isAdded()) return;
							// Round crop of 50dp with a 2dp orlo; at a density of 2.0 that is 100
							// px and 4 px.
							int radius = (int) (getResources().getDisplayMetrics().density * 50.0f);
							int orlo = (int) (getResources().getDisplayMetrics().density * 2.0f);
							iv.setImageBitmap(Utils.getRoundedBitmap(bitmap, radius, orlo));
						}
						@Override public void onError() { }
					});
					tag.to_download = false;
				}
			}
		}
	}
	
	// Values of 100 px or less are ignored, so a keyboard that is closed or only partly measured
	// never shrinks the popup.
	private void changeKeyboardHeight(int newheight) {
		if (newheight > 100) keyboardHeight = newheight;
	}
	
	// Watches the activity's parent layout to detect the keyboard: the gap between the root height
	// and the visible frame's bottom is its height. A gap over 100 px counts as open; it shows the
	// emoji toggle and records the height.
	private void checkKeyboardHeight(final View parentLayout) {
		parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override public void onGlobalLayout() {
				if (getView() == null) return;
				Rect r = new Rect();
				parentLayout.getWindowVisibleDisplayFrame(r);
				int screenHeight = parentLayout.getRootView().getHeight();
				int heightDifference = screenHeight - (r.bottom);
				
				final ImageView keyboardImg = (ImageView) getView().findViewById(R.id.switch_keyboard);
				// A drop of more than 50 px since the last layout means the keyboard closed, so
				// the emoji popup is dismissed and the icon reset.
				if (previousHeightDiffrence - heightDifference > 50) {
					if (popupWindow != null) popupWindow.dismiss();
					keyboardImg.setImageResource(R.drawable.emoticon_icn);
					new Handler().postDelayed(new Runnable() { @Override public void run() { loadFriendImages(); }}, 400);
				}
				previousHeightDiffrence = heightDifference;
		        if (heightDifference > 100) {
		        	isKeyboardVisible = true;
		        	keyboardImg.setVisibility(View.VISIBLE);
		        	changeKeyboardHeight(heightDifference);
		        } else {
		        	keyboardImg.setVisibility(View.INVISIBLE);
		        	isKeyboardVisible = false;
		        	// With the keyboard closed the emoji mode is cleared, so the next toggle opens
		        	// a fresh popup.
		        	emoticonVisible = false;
		        }
			}
		});
	}
	// Inserts the tapped emoji into the message field through the library's input helper.
	@Override public void onEmojiconClicked(Emojicon emojicon) {
		final EditText et = (EditText) getView().findViewById(R.id.message);
		EmojiconsLayout.input(et, emojicon);
	}
	@Override public void onEmojiconBackspaceClicked(View v) {
		final EditText et = (EditText) getView().findViewById(R.id.message);
		EmojiconsLayout.backspace(et);
	}
}
