/*
 * Shows the comments of one shout as a paged, pull-to-refresh list under a header view, lets the
 * user post a new comment, and can swap the soft keyboard for an emoji popup. init must run once
 * before use: it inflates the layout, wires the listeners and asks for page 1. Each page goes from
 * loadComments to GetMessagesTask (HTTP POST off the main thread), then to ParseMessageTask
 * (Gson), then to handleComments, which merges it into the adapter. The fields currentPage,
 * loading and lastPage, shared by these steps, decide when scrolling asks for the next page.
 * Posting uses a Volley queue that exists only while the view is attached.
 */
package it.quanoto.app.shout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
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
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.rockerhieu.emojicon.layouts.EmojiconGridLayout;
import com.rockerhieu.emojicon.layouts.EmojiconsLayout;

import it.quanoto.app.DemoApplication;
import it.quanoto.app.MainActivity;
import it.quanoto.app.R;
import it.quanoto.app.beans.FlockMessage;
import it.quanoto.app.beans.FlockMessagesResponse;
import it.quanoto.app.beans.Message;
import it.quanoto.app.beans.SendShoutComment;
import it.quanoto.app.beans.ShoutMessagesRequest;
import it.quanoto.app.imageloader.ImageManager;
import it.quanoto.app.utils.Constants;
import it.quanoto.app.utils.Utils;
import it.quanoto.app.views.PullToRefreshListView;

import java.io.BufferedReader;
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
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The class is its own emoji listener, so the popup keyboard built in init types into the message
 * field through onEmojiconClicked and onEmojiconBackspaceClicked.
 */
@SuppressLint({ "InflateParams", "InlinedApi" })
public class ShoutCommentLayout extends RelativeLayout implements EmojiconGridLayout.OnEmojiconClickedListener, EmojiconsLayout.OnEmojiconBackspaceClickedListener {

	// loading is true while a page request is in flight and blocks scroll paging; lastPage is set
	// once the server total shows no further page; the other two flags mirror the keyboard and
	// emoji popup state.
	private boolean lastPage, loading, emoticonVisible, isKeyboardVisible;
	private ShoutCommentAdapter mAdapter;
	private PullToRefreshListView mListView;
	// currentPage is the 1-based page sent to the server; countList holds the merged list size
	// after a load plus one per posted comment.
	private int currentPage, countList;
	private CommentListener mListener;
	private String shoutID;
	private TextView empty;
	// Last measured gap in pixels between the root view bottom and the visible frame bottom, kept
	// to detect the keyboard closing.
	int previousHeightDiffrence = 0;
	// Height in pixels for the emoji popup; it starts at 230 dp and takes the measured keyboard
	// height once one above 100 px is seen.
	private float keyboardHeight;
	private PopupWindow popupWindow;
	private Activity mActivity;
	private View containerView;

	// Created in onAttachedToWindow and nulled in onDetachedFromWindow, so it is only usable while
	// the view is attached.
	private RequestQueue mQueue;

	// The listener is told at the start of every handleComments call, whether the page loaded or
	// failed.
	public void setCommentListener(CommentListener listener) {
		this.mListener = listener;
	}

	public ShoutCommentLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ShoutCommentLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ShoutCommentLayout(Context context) {
		super(context);
	}
	
	// act may be null, which gives a read-only view: the send bar is hidden and a different empty
	// text is shown. view becomes the list's header row.
	public void init(Activity act, String id, View view) {
		View mView = LayoutInflater.from(this.getContext()).inflate(R.layout.shout_comments, this);
		containerView = view;
		empty = (TextView) findViewById(R.id.emptyText);		
		mListView = (PullToRefreshListView) mView.findViewById(R.id.pull_to_refresh_listview);
		mListView.setBackgroundColor(Color.TRANSPARENT);
		//use a generic refresh listener
		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {	
			public void onRefresh() {			
				mListView.onRefreshComplete();
			}
		});	
		// ListView before API 19 accepts header views only before setAdapter, so the header is
		// added ahead of the adapter below.
		mListView.addHeaderView(containerView);
		// The list calls the scroll listener as soon as it is set, before the shout id and the
		// paging state below are in place, so no page is asked for until loadComments below.
		loading = true;
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {				
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Avatars are only fetched once scrolling stops, so rows passing by during a fling
				// trigger no downloads.
				if(scrollState == SCROLL_STATE_IDLE) {
					loadFriendImages();
				}
			}			
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The last row is on screen when first + visible equals total; e.g. first 12,
				// visible 9, total 21 asks for the next page. The header counts in totalItemCount.
				if(firstVisibleItem + visibleItemCount == totalItemCount && lastPage == false && !loading) {					
					//impedisco l'invio di un messaggio, perche' atualmente sto scorrendo una nuova lista					
					ImageView send = (ImageView) findViewById(R.id.sendMessage);
					send.setEnabled(false);
					// The page number moves forward before the request; handleComments steps it
					// back if the page fails.
					currentPage = currentPage + 1;
					loadComments();				
				}
			}
		});

		// An empty placeholder adapter; mAdapter stays null until the first page arrives, so
		// handleComments builds the real adapter then.
		mListView.setAdapter(new ShoutCommentAdapter(getContext(), new ArrayList<FlockMessage>()));

		empty.setText(R.string.empty_comments);
		// Moves the empty text from the center to the bottom edge with an 80 dp margin, e.g. 160
		// px at density 2.
		LayoutParams ps = (LayoutParams) empty.getLayoutParams();
		ps.removeRule(RelativeLayout.CENTER_IN_PARENT);
		ps.addRule(ALIGN_PARENT_BOTTOM);
		ps.bottomMargin = (int) (80 * getResources().getDisplayMetrics().density); 
		empty.setLayoutParams(ps);

		int sdk = Build.VERSION.SDK_INT;
		// The copy-message long press is only installed below Honeycomb or above KitKat.
		if (sdk < Build.VERSION_CODES.HONEYCOMB || sdk > Build.VERSION_CODES.KITKAT) {
			mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {				
					// The shout card above the comments is a header row with no message to copy.
					if (!(parent.getItemAtPosition(position) instanceof Message))
						return false;
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					final String [] mActions = new String[]{getContext().getString(R.string.copy_message)};					
					builder.setItems(mActions, new DialogInterface.OnClickListener() {						
						public void onClick(DialogInterface dialog, int which) {		
							Message mex = (Message) parent.getItemAtPosition(position);
							Utils.copyToClipboard(mex.getText(), getContext());
						}
					});			
					builder.show();			
					// The click is reported as not consumed even though the dialog was shown.
					return false;
				}
			});
		}		

		// The paging state is reset here; clearing loading lets scroll paging work, and
		// loadComments sets it again at once.
		currentPage = 1;
		countList = 0;
		lastPage = false;
		loading = false;
		emoticonVisible = false;
		isKeyboardVisible = false;
		mActivity = act;

		// Default popup height until the keyboard is measured, e.g. 690 px at density 3.
		int height = (int) (230 * getResources().getDisplayMetrics().density);

		changeKeyboardHeight(height);

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.sendLayout);	

		layout.setBackgroundColor(getResources().getColor(R.color.shout_color));
		if(mActivity == null) {
			layout.setVisibility(GONE);
			empty.setText(R.string.top_shout_empty_comment);
		} else {
			// The keyboard watcher is only installed for these two activity types; otherwise the
			// toggle icon stays invisible, so the emoji popup is never offered.
			if(mActivity instanceof MainActivity) {						
				checkKeyboardHeight(((MainActivity)mActivity).getParentLayout());
			} 
			else if(mActivity instanceof ShoutDetailActivity) {
				checkKeyboardHeight(((ShoutDetailActivity)mActivity).getParentLayout());
			}
		}

		// The shout id must be set before loadComments, which puts it in the request body; the
		// send request reads it again when sent.
		shoutID = id;

		loadComments();			

		//gestisco le le intrazioni dell'utente con i componenti di invio e scrittura
		ImageView send = (ImageView) mView.findViewById(R.id.sendMessage);
		// Sending stays disabled until handleComments has run, which always leaves mAdapter set
		// while the views exist; sendMessage adds to that adapter.
		send.setEnabled(false);
		send.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {						
				// The text is read and sent only when the press animation ends, then the field is
				// cleared and the keyboard hidden.
				AnimatorSet set = Utils.getCoverAnimation(v);
				set.addListener(new Animator.AnimatorListener() {
					public void onAnimationStart(Animator arg0) {	
					}
					public void onAnimationRepeat(Animator arg0) {
					}
					public void onAnimationEnd(Animator arg0) {					
						EditText et = (EditText) findViewById(R.id.message);
						sendMessage(et.getText().toString());
						et.setText("");
						et.clearFocus();

						InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
					}
					public void onAnimationCancel(Animator arg0) {
					}
				});
				set.start();				
			}
		});

		EditText mexET = (EditText) mView.findViewById(R.id.message);
		// mutate gives this field its own drawable, so the white tint does not spread to other
		// views sharing the same background drawable.
		mexET.getBackground().mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

		final ImageView keyboardImg = (ImageView) mView.findViewById(R.id.switch_keyboard);
		// Stays hidden until the layout watcher sees the keyboard open.
		keyboardImg.setVisibility(View.INVISIBLE);
		keyboardImg.setOnClickListener(new OnClickListener() {		
			public void onClick(final View v) {	
				// The toggle only acts while the keyboard is open; it dismisses the emoji popup if
				// showing, or otherwise builds a new non-focusable popup of keyboardHeight and
				// shows it at the bottom of the activity's parent layout.
				if(isKeyboardVisible) {
					AnimatorSet set = Utils.getCoverAnimation(v);
					set.addListener(new Animator.AnimatorListener() {

						public void onAnimationStart(Animator arg0) {
						}
						public void onAnimationRepeat(Animator arg0) {
						}
						public void onAnimationEnd(Animator arg0) {			
							if(emoticonVisible) {
								keyboardImg.setImageResource(R.drawable.emoticon_icn);								
								if(popupWindow != null)
									popupWindow.dismiss();
							} else {
								keyboardImg.setImageResource(R.drawable.keyboard_icn);
								LayoutInflater layoutInflater	= (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								View popupView	 				= layoutInflater.inflate(R.layout.emoticon_keyboard, null);							
								popupWindow 					= new PopupWindow(popupView, LayoutParams.MATCH_PARENT, (int) keyboardHeight, false);

								EmojiconsLayout layout = (EmojiconsLayout) popupView.findViewById(R.id.emoticonLayout);
								layout.setOnEmojiconBackspaceClickedListener(ShoutCommentLayout.this);
								layout.setOnEmojiconClickedListener(ShoutCommentLayout.this);

								if(mActivity != null) {
									if(mActivity instanceof MainActivity) {
										popupWindow.showAtLocation(((MainActivity)mActivity).getParentLayout(), Gravity.BOTTOM, 0, 0);
									}
									else if(mActivity instanceof ShoutDetailActivity) {
										popupWindow.showAtLocation(((ShoutDetailActivity)mActivity).getParentLayout(), Gravity.BOTTOM, 0, 0);
									}
								}
							}

							// Flipped after either branch, so the next tap takes the other one.
							emoticonVisible = !emoticonVisible;
						}
						public void onAnimationCancel(Animator arg0) {	}
					});							
					set.start();	

				}
			}
		});
	}	

	// A new queue is made on every attach, matching the stop on every detach.
	protected void onAttachedToWindow() {   
		super.onAttachedToWindow();  
		if (getContext() != null)
			mQueue = Volley.newRequestQueue(getContext());
	}

	// Stopping the queue ends its dispatchers, so requests still waiting in it are not sent.
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mQueue != null)
			mQueue.stop();
		mQueue = null;
	}

	// Builds the page request from the stored user id (empty if none), the shout id, currentPage
	// and a page size of 20, which must match the 20 used in ParseMessageTask to find the last
	// page.
	private void loadComments() {
		final SharedPreferences prefs = getContext().getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);		
		Gson gson = new Gson();					
		final ShoutMessagesRequest object = new ShoutMessagesRequest();
		object.setUserID(prefs.getString("user_id", ""));
		object.setShoutID(shoutID);
		object.setPage(currentPage);
		object.setPageSize(20);

		try {
			String body = gson.toJson(object);
			loading = true;
			GetMessagesTask task = new GetMessagesTask(ShoutCommentLayout.this);		
			// From API 11 on, execute runs tasks one at a time, so the thread pool is named to let
			// this task run alongside other AsyncTasks.
			if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1)
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, body, shoutID);
			else
				task.execute(body, shoutID);					
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}

	// Parses the JSON off the main thread and applies it on the main thread; the weak reference
	// lets a discarded layout be collected, in which case the result is dropped.
	public static class ParseMessageTask extends AsyncTask<String, Void, Void> {
		
		private WeakReference<ShoutCommentLayout> weak;
		private FlockMessagesResponse response;

		public ParseMessageTask(ShoutCommentLayout context) {
			weak = new WeakReference<ShoutCommentLayout>(context);
		}

		/**
		 * A parse failure leaves response null, which onPostExecute treats as a failed page.
		 */
		public Void doInBackground(String... params) {
			try {
				String resp = params[0];
				Gson gson = new Gson();	
				response = gson.fromJson(resp, FlockMessagesResponse.class);			
			} catch (Exception e) {
				e.printStackTrace();
			}	
			return null;
		}

		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			ShoutCommentLayout context = weak.get();
			if(context != null && context.getContext() != null) {
				// Paging ends when the pages so far cover the server total: with total 45, page 2
				// gives 40 < 45 so more follow, while page 3 gives 60, which marks the last page.
				if(response != null) {										
					//sono arrivato all'ultima pagina
					if(context.currentPage * 20 < response.getTotMessages())
						context.lastPage = false;
					else 
						context.lastPage = true;		

					// If the response has no message list, Gson leaves it null and handleComments
					// treats this like a failure.
					context.handleComments(response.getMessages());				
				} else {				
					// A failed or unparseable response only ends paging on page 1. On later pages
					// lastPage stays false, so scrolling to the bottom again requests the failed
					// page once more (handleComments steps currentPage back).
					if(context.currentPage == 1)
						context.lastPage = true;
					context.handleComments(null);
				}		
			}			
		}
	}

	// Runs on the main thread after each page request, successful or not. It clears loading,
	// re-enables sending and hides the spinner. A failed page (null) is not counted as loaded.
	private void handleComments(List<FlockMessage> messages) {
		// A null list means the page failed: currentPage steps back so the same page is asked for
		// next time, e.g. page 3 fails and drops to 2.
		if(mListener != null)
			mListener.onLoadFinished();
		if(messages == null)
			currentPage--;
		//se arrivo qui vuol dire che ho terminato di scaricare i dati e posso quindi aggiornare l'adapter 
		loading = false;

		// A null button means the inflated views are gone, so no list update is made.
		ImageView send = (ImageView) findViewById(R.id.sendMessage);	
		if(send != null) {
			//ok parte il component e' ancora presente
			send.setEnabled(true); //sono a fine pagina e posso abilitare il tasto di invio di un nuovo messaggio
			ProgressBar wait = (ProgressBar) findViewById(R.id.waiting);
			wait.setVisibility(View.GONE);					

			// elem counts the messages already shown, deciding whether a failure leaves an empty
			// screen or keeps the current list.
			int elem = 0;
			if(mAdapter!= null)
				elem = mAdapter.getMessages().size();	

			//non ho risultati e mai avuti
			if(messages == null && elem == 0) {
				// Nothing ever loaded and this load failed: a fresh empty adapter and the empty
				// text are shown.
				mAdapter = new ShoutCommentAdapter(getContext(), new ArrayList<FlockMessage>());	
				empty.setVisibility(View.VISIBLE);
				mListView.setAdapter(mAdapter);
			} else {
				//in questo caso e' presente comunque una lista di messaggi
				if(messages != null) {
					//dico all'adapter di essere enw e di aggiornarsi
					if(mAdapter != null && currentPage != 1) {
						//sono in coda un vecchia lista, quindi aggiungo i messaggi anzcie al mio adapter						
						messages.addAll(mAdapter.getMessages());

						//riordino la lista di messaggi in base alla data di invio 
						Collections.sort(messages, new Comparator<Message>() {
							// Sorts newest first by comparing the date strings, which follows time
							// order only when both use the same fixed-width form, such as the one
							// sendMessage writes; a missing date on mex2 compares as equal.
							public int compare(Message mex1, Message mex2) {	
								if(mex2.getSendDateTime() != null)
									return mex2.getSendDateTime().compareTo(mex1.getSendDateTime());				
								return 0;	
							}
						});

						// Later pages merge into the existing adapter, so comments posted locally
						// are kept and sorted in with the loaded ones.
						mAdapter.setMessages(messages);
						mAdapter.notifyDataSetChanged();
					} else {
						// Page 1, or no adapter yet, replaces the whole list with a new adapter on
						// the application context.
						mAdapter = new ShoutCommentAdapter(getContext().getApplicationContext(), messages);
						mListView.setAdapter(mAdapter);
					}				

					// The empty text shows only while there is no comment at all.
					empty.setVisibility(messages.size() == 0 ? View.VISIBLE : View.GONE);

					// After a merge this is the full count shown, not just the new page.
					countList = messages.size();					
					if(messages.size() > 0) {
						// loadFriendImages only walks rows currently on screen, so it waits 400 ms
						// for the list to lay out rows for the new data.
						Handler hand = new Handler();
						hand.postDelayed(new Runnable() {							
							public void run() {
								loadFriendImages();
							}
						}, 400);
					}				
				}
			}	

		}		
	}

	// Posts the JSON body to the shout-messages URL and returns the response text, or null on any
	// non-200 code or exception.
	static class GetMessagesTask extends AsyncTask<String, Void, String>{

		private WeakReference<ShoutCommentLayout> weak;

		public GetMessagesTask(ShoutCommentLayout activity) {
			weak = new WeakReference<ShoutCommentLayout>(activity);
		}

		public String doInBackground(String...params) {
			HttpURLConnection urlConnection = null;
			String body = params[0];	
			StringBuilder sb = new StringBuilder();			
			final String sendUrl = Constants.getGET_SHOUT_MESSAGES_URL();
			try {
				URL url = new URL(sendUrl);				
				urlConnection = (HttpURLConnection)url.openConnection();		
				// Output must be enabled before connecting for the POST body to be written.
				urlConnection.setDoOutput(true);
				urlConnection.setRequestMethod("POST");
				urlConnection.setUseCaches(false);
				urlConnection.setConnectTimeout(Constants.TIMEOUT);
				urlConnection.setReadTimeout(Constants.TIMEOUT);
				urlConnection.setRequestProperty("Content-Type", "application/json");
				urlConnection.connect();

				OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
				out.write(body);
				out.close();

				// Only 200 is treated as success; other codes are logged and fall through to
				// return null.
				int HttpResult = urlConnection.getResponseCode(); 
				if(HttpResult == HttpURLConnection.HTTP_OK){
					BufferedReader br = new BufferedReader(
							new InputStreamReader(urlConnection.getInputStream(), "utf-8"));															
					String line = null;  
					while ((line = br.readLine()) != null) {  
						// Each line gets a trailing newline; Gson ignores this whitespace when
						// parsing.
						sb.append(line + "\n");  
					}
					br.close();
					Utils.Log("###getShoutMessages: " + sb.toString());
					return sb.toString();
				} else{
					Utils.Log("###getShoutMessages: " + urlConnection.getResponseMessage());	
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally{
				// The connection is closed on every path, including the early returns.
				if(urlConnection != null)
					urlConnection.disconnect();
			}
			return null;
		}

		/**
		 * Success starts the parse step; a null result shows an error toast and sends null to
		 * handleComments, which rolls the page back.
		 */
		public void onPostExecute(String result) {			
			ShoutCommentLayout act = weak.get();
			if(result != null){
				if(act != null) {
					ParseMessageTask task = new ParseMessageTask(act);		
					if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1)
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
					else
						task.execute(result);
				}		
			} else {
				if(act != null && act.getContext() != null) {
					Toast.makeText(act.getContext(), act.getContext().getString(R.string.get_message_error), Toast.LENGTH_LONG).show();				
					act.loading = false;				
					act.handleComments(null);
				}					
			}
		}
	}

	// Whitespace-only text only shows a toast. Otherwise an analytics event is sent, the comment
	// is inserted at the top marked as sending, and a Volley POST is queued.
	private void sendMessage(final String message)	{			
		if(message != null && message.trim().length() == 0) {
			Toast.makeText(getContext(), R.string.empty_text, Toast.LENGTH_SHORT).show();						
		} else {
			DemoApplication application = (DemoApplication) mActivity.getApplication();
			Tracker tracker = application.getDefaultTracker();
			tracker.send(new HitBuilders.EventBuilder()
			.setCategory("Azione")
			.setAction("Commento Shout")
			.build());

			final SharedPreferences prefs 	= getContext().getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
			final String userID 			= prefs.getString("user_id", "");
			final String username 			= prefs.getString("username", "");

			final FlockMessage mex = new FlockMessage();
			mex.setUserID(userID);
			mex.setText(message);
			mex.setUsername(username);
			//setto la data nel formato utilizzato dalla app
			Date d = new Date();							
			// The time is written in UTC with milliseconds, the same form the sort in
			// handleComments compares as strings.
			SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());	
			format1.setTimeZone(TimeZone.getTimeZone("GMT")); //provo a impostare l'orario invio in GMT
			String currentDate = format1.format(d);
			mex.setSendDateTime(currentDate);
			// The sending flag stays set until the server answers "ok".
			mex.setSending(true);

			// Counting the local comment makes the keyboard watcher treat the list as non-empty.
			countList++;
			empty.setVisibility(View.GONE);

			// Index 0 fits the newest-first order; setSelection(0) scrolls to the top, where the
			// header and the new comment sit.
			mAdapter.getMessages().add(0, mex);		
			mAdapter.notifyDataSetChanged();
			mListView.setSelection(0);
			loadFriendImages();

			final String url = Constants.getSEND_SHOUT_MESSAGE_URL();		
			StringRequest req = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {	
				public void onResponse(String response) {		
					Utils.Log("###sendshoutMessage resp: " + response);					
					// Only an "ok" reply in any letter case is success; any other reply shows an
					// error and leaves the comment marked as sending.
					if("ok".equalsIgnoreCase(response)) {
						// Rendo invisibile il progressbar
						mex.setSending(false);
						// Aggiorno il listview
						mAdapter.notifyDataSetChanged();														
					} else {
						if(getContext() != null)
							Toast.makeText(getContext(), R.string.send_message_error, Toast.LENGTH_LONG).show();	
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// Status 0 stands for no network response, such as a timeout or no connection.
					int statusCode = 0;
					if (error.networkResponse == null)
						statusCode = 0;
					else
						statusCode = error.networkResponse.statusCode;

					Utils.Log("###sendshoutMessage" + " error: " + error.toString() + " statusCode=" + statusCode);
					if(getContext() != null)
						Toast.makeText(getContext(), R.string.send_message_error, Toast.LENGTH_LONG).show();	
				}
			}) {
				@Override
				public byte[] getBody() throws AuthFailureError {					
					Gson gson = new Gson();		
					SendShoutComment object = new SendShoutComment();
					object.setUserID(userID);
					object.setShoutID(shoutID);
					object.setMessage(message);

					byte[] body;
					try {
						body = gson.toJson(object).getBytes("UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						// UTF-8 is always supported on Java, so this fallback is not reached in
						// practice.
						body = "".getBytes();
					}
					return body;
				}
				@Override
				public String getBodyContentType() {
					return "application/json";
				}
			};

			// Three retries with backoff multiplier 1 double the timeout each try: with timeout T
			// the four attempts wait T, 2T, 4T and 8T.
			req.setRetryPolicy(new DefaultRetryPolicy(Constants.TIMEOUT, 3, 1));		
			req.setShouldCache(false);
			mQueue.add(req);								
		}		
	}

	// Walks only the row views attached to the list, picking the other user's photo when the row's
	// main layout is visible and the own photo otherwise. Clearing to_download after the request
	// means each tag starts one download; the bitmap is rounded to 50 dp with a 2 dp border, e.g.
	// 100 and 4 px at density 2.
	public void loadFriendImages() {
		if (getContext() != null) {
			ImageManager man = ImageManager.getInstance(getContext());
			for (int j = 0; j < mListView.getChildCount(); j++) {
				ImageView image = null;
				View view = mListView.getChildAt(j);
				View main = view.findViewById(R.id.layout);
				if (main != null && main.getVisibility() == View.VISIBLE)
					image = (ImageView) view.findViewById(R.id.userphoto);
				else
					image = (ImageView) view.findViewById(R.id.myphoto);
				if (image != null) {
					final ImageView iv = image;
					final ShoutCommentAdapter.ImageTag tag = (ShoutCommentAdapter.ImageTag) image.getTag();
					if (tag.to_download) {                    
						man.getBitmap(tag.url, true, new ImageManager.ImageListener() {							
							public void onSuccess(Bitmap bitmap) {
								int size = (int) (50 * ShoutCommentLayout.this.getResources().getDisplayMetrics().density);
								int border = (int) (2 * ShoutCommentLayout.this.getResources().getDisplayMetrics().density);								
								iv.setImageBitmap(Utils.getRoundedBitmap(bitmap, size, border));
							}							
							public void onError() {
							}
						});
						tag.to_download = false;
					}
				}
			}
		}
	}

	// Gaps of 100 px or less are ignored, so a small inset does not become the popup height.
	private void changeKeyboardHeight(int height) {
		if(height > 100)
			keyboardHeight = height;
	}

	// Runs on every layout pass of the parent and is never removed. The keyboard gap is root
	// height minus the visible frame bottom: root 1920 with frame bottom 1100 gives 820, so the
	// keyboard counts as open and the popup height becomes 820.
	private void checkKeyboardHeight(final View parentLayout) {				
		parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {		
			public void onGlobalLayout() {	
				if (getContext() != null) {			
					Rect r = new Rect();					
					parentLayout.getWindowVisibleDisplayFrame(r);					
					int screenHeight = parentLayout.getRootView().getHeight();

					int heightDifference = screenHeight - r.bottom;					
					final ImageView keyboardImg = (ImageView) findViewById(R.id.switch_keyboard);

					// A drop of more than 50 px, e.g. 820 to 0, means the keyboard closed: the
					// popup is dismissed, the toggle icon reset, and avatars reloaded after the
					// list settles.
					if(previousHeightDiffrence - heightDifference > 50) {
						if(popupWindow != null)
							popupWindow.dismiss();

						keyboardImg.setImageResource(R.drawable.emoticon_icn);	
						Handler hand = new Handler();
						hand.postDelayed(new Runnable() {							
							public void run() {
								loadFriendImages();
							}
						}, 400);	             
					}

					// changed is taken before the stored gap is updated, to compare this pass with
					// the last one.
					boolean changed = previousHeightDiffrence != heightDifference;
					previousHeightDiffrence = heightDifference;

					LayoutParams lp = (LayoutParams) getLayoutParams();						

					// Over 100 px counts as keyboard open; otherwise the toggle is hidden and the
					// emoji state cleared.
					if (heightDifference > 100) {                       
						isKeyboardVisible = true;
						keyboardImg.setVisibility(View.VISIBLE);
						changeKeyboardHeight(heightDifference);
					} else {	                			
						keyboardImg.setVisibility(View.INVISIBLE);
						isKeyboardVisible = false;
						emoticonVisible = false;
						if(countList == 0)
							empty.setVisibility(View.GONE);
						else
							mListView.setVisibility(View.VISIBLE);
					}

					// Setting the same params again requests a new layout pass, only on a change (each
					// pass calls this listener again).
					if (changed)
						setLayoutParams(lp);	
				}						
			}
		});								
	}

	// Inserts the tapped emoji into the message field at the cursor.
	public void onEmojiconClicked(Emojicon emojicon) {
		EditText et = (EditText) findViewById(R.id.message);
		EmojiconsLayout.input(et, emojicon);			
	}

	// Deletes before the cursor in the message field, as the emoji keyboard's backspace key.
	public void onEmojiconBackspaceClicked(View view) {
		EditText et = (EditText) findViewById(R.id.message);
		EmojiconsLayout.backspace(et);
	}		

	// Implemented by the host to learn when each page request has finished, whether it loaded or
	// failed.
	public interface CommentListener {

		public void onLoadFinished();

	}

}
