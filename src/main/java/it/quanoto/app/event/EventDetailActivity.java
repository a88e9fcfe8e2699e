/*
 * Shows one event in a list header with its comments beneath, and lets the user check in, post a
 * text or photo comment, and open the gallery or the people list. onCreate reads the event, fills
 * the header through showEvent, then loadComments fetches page 1; reaching the bottom asks for
 * later pages, while the loading and lastPage flags hold off duplicate or needless requests. JSON
 * calls go through post on this activity's own Volley queue, which onDestroy stops. Row images
 * load only once the list settles, and a chosen photo waits in the photo field until sendMessage
 * uploads it.
 */
package it.quanoto.app.event;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import it.quanoto.app.DemoApplication;
import it.quanoto.app.R;
import it.quanoto.app.beans.CheckinEventRequest;
import it.quanoto.app.beans.Event;
import it.quanoto.app.beans.EventMessage;
import it.quanoto.app.beans.EventMessagesResponse;
import it.quanoto.app.beans.Friend;
import it.quanoto.app.beans.PlaceEvents;
import it.quanoto.app.beans.SendEventMessage;
import it.quanoto.app.imageloader.ImageManager;
import it.quanoto.app.menufragments.FragmentHostActivity;
import it.quanoto.app.menufragments.FriendFragment;
import it.quanoto.app.network.DemoMultipartRequest;
import it.quanoto.app.shout.ShoutDetailActivity;
import it.quanoto.app.utils.Constants;
import it.quanoto.app.utils.LifecycleManager;
import it.quanoto.app.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Dettaglio di un evento: check-in, commenti (testo o foto), immagini e persone presenti.
 * Extras: "shout_list_extra" (PlaceEvents with one Event), "lat"/"lon" when the position is known.
 * After a check-in the result is 18 with the Event (youarein set) under "shout_list_extra".
 */
public class EventDetailActivity extends AppCompatActivity {

	public static final int EVENT_CHECKIN_RESULT = 18;
	public static final String SHOUT_LIST_EXTRA = "shout_list_extra";
	/**
	 * Request codes for onActivityResult; any code other than GALLERY_REQUEST is read as a camera
	 * capture.
	 */
	private static final int CAMERA_REQUEST = 0;
	private static final int GALLERY_REQUEST = 1;
	/**
	 * Comments asked for per page; the same value decides lastPage against the server's total
	 * message count.
	 */
	private static final int PAGE_SIZE = 20;

	private Event mEvent;
	private String userID;
	private RequestQueue mQueue;
	private ListView mListView;
	private View header;
	private EventMessageAdapter mAdapter;
	/**
	 * currentPage starts at 1, grows only through scrolling and goes back to 1 after a photo
	 * upload; imageCount is the highest image number seen among the loaded comments, 0 until an
	 * image comment arrives.
	 */
	private int currentPage = 1, imageCount = 0;
	/**
	 * lastPage stops further paging once the total is reached or a reply cannot be parsed; loading
	 * blocks a second page request while one is still pending.
	 */
	private boolean lastPage, loading;
	/**
	 * cameraUri is the MediaStore entry handed to the camera and read back when the capture
	 * returns; photo is the scaled bitmap waiting to be sent, null when none is attached.
	 */
	private Uri cameraUri;
	private Bitmap photo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_detail_activity);

		// The caller must pass a PlaceEvents holding at least one event; only the first is used.
		mEvent = ((PlaceEvents) getIntent().getSerializableExtra(SHOUT_LIST_EXTRA)).getListEvents().get(0);

		Tracker tracker = ((DemoApplication) getApplication()).getDefaultTracker();
		tracker.setScreenName(Constants.DETTAGLIO_EVENTO_SCREEN);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitleTextColor(getResources().getColor(R.color.textPrimary));
		setSupportActionBar(toolbar);
		setTitle(R.string.menu_hotspot);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		SharedPreferences prefs = getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
		// An empty string stands in when no user id is stored, and it is sent as is in every
		// request.
		userID = prefs.getString("user_id", "");
		ShoutDetailActivity.controlNotification(mEvent.get_id(), prefs);
		// A queue owned by this activity alone; onDestroy stops it.
		mQueue = Volley.newRequestQueue(getApplicationContext());

		// The header is filled before it is added to the list, so it is complete when the list
		// first lays out.
		header = getLayoutInflater().inflate(R.layout.event_detail_header, null, false);
		showEvent();

		mListView = (ListView) findViewById(R.id.commentList);
		// Added before setAdapter, which older ListView versions require for header views;
		// isSelectable false keeps the header from acting as a clickable row.
		mListView.addHeaderView(header, null, false);
		mAdapter = new EventMessageAdapter(getApplicationContext(), new ArrayList<EventMessage>(), mEvent.get_id());
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Images are fetched only once scrolling stops, so rows that fly past start no
				// downloads.
				if (scrollState == SCROLL_STATE_IDLE)
					loadImages();
			}

			// totalItemCount counts the header too, so a header plus 20 comments makes 21; the
			// adapter count check keeps a list showing only the header from asking for page 2.
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Older comments load when the last row shows.
				if (firstVisibleItem + visibleItemCount == totalItemCount && !lastPage && !loading && mAdapter.getCount() > 0) {
					// currentPage is raised before the request, and the loading flag that
					// loadComments sets keeps repeated scroll callbacks from raising it again.
					currentPage++;
					loadComments();
				}
			}
		});

		findViewById(R.id.sendMessage).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendMessage();
			}
		});
		findViewById(R.id.photoBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				choosePhoto();
			}
		});

		// First page: it also fills the people count and replaces whatever the adapter holds.
		loadComments();
	}

	private void showEvent() {
		((TextView) header.findViewById(R.id.eventTitle)).setText(mEvent.getTitle());
		((TextView) header.findViewById(R.id.eventDescr)).setText(mEvent.getDescription());
		((TextView) header.findViewById(R.id.eventAddress)).setText(mEvent.getAddress());

		// Event dates arrive as UTC timestamps with milliseconds and are shown in the device's
		// zone and locale; a parse failure is only logged and leaves the dates line and live label
		// as they were.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		SimpleDateFormat out = new SimpleDateFormat("EEE dd MMM HH:mm", Locale.getDefault());
		try {
			Date start = sdf.parse(mEvent.getStartDate());
			Date end = sdf.parse(mEvent.getEndDate());
			((TextView) header.findViewById(R.id.eventDates)).setText(getString(R.string.event_dates, out.format(start), out.format(end)));
			long now = System.currentTimeMillis();
			// The live label shows only strictly between start and end, measured when the header
			// is built.
			if (now > start.getTime() && now < end.getTime())
				header.findViewById(R.id.liveText).setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Same rule as the shout detail: whole metres below 1 km, whole kilometres above.
		TextView distance = (TextView) header.findViewById(R.id.distance);
		double lat = getIntent().getDoubleExtra("lat", 0);
		double lon = getIntent().getDoubleExtra("lon", 0);
		// The list of events passes 0,0 when the position is not known.
		if ((lat == 0 && lon == 0) || mEvent.getLoc() == null) {
			distance.setText(R.string.location_not_available);
		} else {
			float[] dist = new float[1];
			Location.distanceBetween(lat, lon, mEvent.getLoc().getLat(), mEvent.getLoc().getLng(), dist);
			// distanceBetween writes metres into dist[0]; for example 850.7 shows "850 m", and
			// 2499 shows "2 km" because the integer division truncates.
			if (dist[0] < 1000)
				distance.setText(String.format(Locale.getDefault(), "%d m", (int) dist[0]));
			else
				distance.setText(String.format(Locale.getDefault(), "%d km", ((int) dist[0]) / 1000));
		}

		// The logo comes from the event's image folder; the bitmap is dropped if the activity is
		// finishing, and a failed download leaves the view untouched.
		if (mEvent.getLogo() != null) {
			final ImageView logo = (ImageView) header.findViewById(R.id.eventLogo);
			ImageManager.getInstance(getApplicationContext()).getBitmap(getImageBaseUrl() + mEvent.getLogo(), false, new ImageManager.ImageListener() {
				public void onSuccess(Bitmap bitmap) {
					if (!isFinishing())
						logo.setImageBitmap(bitmap);
				}

				public void onError() {
				}
			});
		}

		// Sets the button from youarein before its listener is attached.
		showCheckin();
		header.findViewById(R.id.checkinBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				checkin();
			}
		});
		header.findViewById(R.id.peopleBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getPeople();
			}
		});
		header.findViewById(R.id.galleryBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The gallery opens at the first position with the current imageCount, which
				// showImageStrip keeps up to date as pages arrive.
				Intent i = new Intent(EventDetailActivity.this, EventImageGalleryActivity.class);
				i.putExtra(EventImageGalleryActivity.CURRENT_EXTRA, 0);
				i.putExtra(EventImageGalleryActivity.COUNT_EXTRA, imageCount);
				i.putExtra(EventImageGalleryActivity.URL_EXTRA, getImageBaseUrl());
				startActivity(i);
			}
		});
	}

	private void showCheckin() {
		Button checkin = (Button) header.findViewById(R.id.checkinBtn);
		// Once checked in, the button is disabled, so checkin cannot be pressed again from this
		// screen.
		checkin.setEnabled(!mEvent.isYouarein());
		checkin.setText(mEvent.isYouarein() ? R.string.event_checked_in : R.string.event_checkin);
	}

	private String getImageBaseUrl() {
		// Folder URL for this event's images; the logo name is appended to it, and the same base
		// goes to the image pager and the gallery.
		return Constants.getEVENT_IMAGE_BASE_URL() + mEvent.get_id() + "/";
	}

	// The reply is the number of people in the event, or -1 when the user is already in.
	private void checkin() {
		((DemoApplication) getApplication()).getDefaultTracker().send(new HitBuilders.EventBuilder()
				.setCategory(Constants.CATEGORIA_ACTION).setAction(Constants.ACTION_CHECKIN).build());
		// Only the event id and user id are sent in the request.
		CheckinEventRequest req = new CheckinEventRequest();
		req.setEventID(mEvent.get_id());
		req.setUserID(userID);
		post(Constants.getCHECKIN_EVENT_URL(), req, new Response.Listener<String>() {
			public void onResponse(String response) {
				Utils.Log("###checkinEvent response: " + response);
				try {
					// A non-numeric reply lands in the catch and shows the generic error; -1 shows
					// the already-in message and leaves the button unchanged; any other number is
					// shown as the people count.
					if (Integer.valueOf(response.trim()) == -1) {
						Toast.makeText(getApplicationContext(), R.string.like_event_error, Toast.LENGTH_LONG).show();
						return;
					}
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), R.string.like_event_generic_error, Toast.LENGTH_LONG).show();
					return;
				}
				((TextView) header.findViewById(R.id.peopleTxt)).setText(response.trim());
				Toast.makeText(getApplicationContext(), R.string.event_checkin_ok, Toast.LENGTH_LONG).show();
				// The local copy is marked and returned as the result, so the screen that opened
				// this one can update its event once this activity finishes.
				mEvent.setYouarein(true);
				showCheckin();
				Intent data = new Intent();
				data.putExtra(SHOUT_LIST_EXTRA, mEvent);
				setResult(EVENT_CHECKIN_RESULT, data);
			}
		}, toastOnError(R.string.like_event_generic_error));
	}

	private void loadComments() {
		// Set before posting and cleared in both the success and error listeners, so onScroll
		// requests only one page at a time.
		loading = true;
		Map<String, Object> req = new HashMap<>();
		req.put("userID", userID);
		req.put("eventID", mEvent.get_id());
		req.put("page", currentPage);
		req.put("pageSize", PAGE_SIZE);
		post(Constants.getGET_EVENT_MESSAGES_URL(), req, new Response.Listener<String>() {
			public void onResponse(String response) {
				loading = false;
				EventMessagesResponse resp = null;
				try {
					resp = new Gson().fromJson(response, EventMessagesResponse.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// An unparseable or empty reply ends paging so scrolling stops asking; the people
				// count and list stay as they were.
				if (resp == null) {
					lastPage = true;
					return;
				}
				// Pages come newest first: a later page holds older comments and goes at the end.
				lastPage = currentPage * PAGE_SIZE >= resp.getTotMessages();
				// A missing message array counts as an empty page.
				List<EventMessage> list = resp.getMessages() == null ? new ArrayList<EventMessage>() : resp.getMessages();
				// Page 1 replaces the list, which also serves the reload after a photo upload;
				// later pages append below what is shown, including any text comments added
				// locally at the top.
				if (currentPage == 1) {
					((TextView) header.findViewById(R.id.peopleTxt)).setText(String.valueOf(resp.getPeoplesnumber()));
					mAdapter.setMessages(list);
				} else {
					mAdapter.getMessages().addAll(list);
				}
				mAdapter.notifyDataSetChanged();
				// Recomputed from every loaded message after each page, so the strip and the
				// gallery count grow as older image comments arrive.
				showImageStrip();
				header.findViewById(R.id.emptyText).setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
				// Delayed so the list has laid out the new rows before their images are requested.
				loadImagesLater();
			}
		}, new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				loading = false;
				Toast.makeText(getApplicationContext(), R.string.get_message_error, Toast.LENGTH_LONG).show();
			}
		});
	}

	// Event images are numbered from 1; the highest number among the comments is their count.
	private void showImageStrip() {
		int count = 0;
		for (EventMessage m : mAdapter.getMessages()) {
			if (m.isImage() && m.getImageNum() > count)
				count = m.getImageNum();
		}
		// Nothing is rebuilt while the count is unchanged, so with no image comments the pager and
		// gallery button are left untouched; for example, images numbered 1 and 3 give a count of
		// 3.
		if (count == imageCount)
			return;
		imageCount = count;
		ViewPager pager = (ViewPager) header.findViewById(R.id.eventImagePager);
		pager.setVisibility(View.VISIBLE);
		pager.setAdapter(new EventImageAdapter(count, getImageBaseUrl(), this));
		TextView gallery = (TextView) header.findViewById(R.id.galleryBtn);
		gallery.setVisibility(View.VISIBLE);
		gallery.setText(getString(R.string.event_gallery, count));
	}

	private void sendMessage() {
		EditText et = (EditText) findViewById(R.id.message);
		String text = et.getText().toString();
		// A comment needs text that is not only whitespace, or an attached photo; a photo may go
		// with empty text.
		if (photo == null && text.trim().length() == 0) {
			Toast.makeText(this, R.string.empty_text, Toast.LENGTH_SHORT).show();
			return;
		}
		((DemoApplication) getApplication()).getDefaultTracker().send(new HitBuilders.EventBuilder()
				.setCategory(Constants.CATEGORIA_ACTION).setAction(Constants.ACTION_COMMENTO_EVENTO).build());
		// The box is cleared and the keyboard hidden before either path, so the string held in
		// text is the only copy left.
		et.setText("");
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(et.getWindowToken(), 0);
		// With a photo attached, the text travels with the upload and no local row is added.
		if (photo != null) {
			sendPhoto(text);
			return;
		}

		// A text comment shows at once, marked as sending and stamped in the same UTC format used
		// to parse event dates.
		final EventMessage mex = new EventMessage();
		mex.setUserID(userID);
		mex.setUsername(getSharedPreferences("shared_preferences", Context.MODE_PRIVATE).getString("username", ""));
		mex.setText(text);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		mex.setSendDateTime(format.format(new Date()));
		mex.setSending(true);
		// Index 0 because the list runs newest first.
		mAdapter.getMessages().add(0, mex);
		mAdapter.notifyDataSetChanged();
		header.findViewById(R.id.emptyText).setVisibility(View.GONE);
		loadImagesLater();

		SendEventMessage req = new SendEventMessage();
		req.setUserID(userID);
		req.setEventID(mEvent.get_id());
		req.setMessage(text);
		post(Constants.getSEND_EVENT_MESSAGE_URL(), req, new Response.Listener<String>() {
			public void onResponse(String response) {
				Utils.Log("###sendEventMessage resp: " + response);
				// Only an "ok" reply, in any letter case, clears the sending mark; otherwise the
				// row stays in the list still marked as sending.
				if ("ok".equalsIgnoreCase(response))
					mex.setSending(false);
				else
					Toast.makeText(getApplicationContext(), R.string.send_message_error, Toast.LENGTH_LONG).show();
			}
		}, toastOnError(R.string.send_message_error));
	}

	// The photo goes up with the comment's text; the comments are then reloaded to show it.
	private void sendPhoto(String text) {
		// The JPEG goes to the cache dir, with the event id and current time in its name, so
		// successive uploads get separate files.
		File f = new File(getCacheDir(), mEvent.get_id() + "_" + System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(f);
			// Quality 90 out of 100 for the compressed upload.
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.event_image_error, Toast.LENGTH_LONG).show();
			return;
		}
		Map<String, String> parts = new HashMap<>();
		parts.put("eventID", mEvent.get_id());
		parts.put("userID", userID);
		parts.put("Message", text);
		DemoMultipartRequest req = new DemoMultipartRequest(Constants.getUPLOAD_EVENT_MESSAGE_IMAGE_URL(),
				toastOnError(R.string.event_image_error), new Response.Listener<String>() {
			public void onResponse(String response) {
				Utils.Log("###uploadEventMessageImage resp: " + response);
				// After the upload, the list restarts from page 1, so the new image comment and
				// the updated image strip come from the server.
				currentPage = 1;
				loadComments();
			}
		}, f, "eventImage", parts, photo, getApplicationContext());
		req.setRetryPolicy(Utils.getDefaultPolicy());
		req.setShouldCache(false);
		mQueue.add(req);
		// The attachment is cleared as soon as the request is queued, before any reply, so after a
		// failed upload the photo must be chosen again.
		setPhoto(null);
	}

	private void choosePhoto() {
		// Item 0 of the group_image list takes a picture with the camera; any other item picks an
		// image.
		new AlertDialog.Builder(this).setItems(R.array.group_image, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.TITLE, "Foto_" + System.currentTimeMillis());
					// The camera writes into a new MediaStore entry, whose Uri is kept for
					// onActivityResult.
					cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					i.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
					startActivityForResult(i, CAMERA_REQUEST);
				} else {
					Intent i = new Intent(Intent.ACTION_GET_CONTENT);
					i.setType("image/*");
					startActivityForResult(i, GALLERY_REQUEST);
				}
			}
		}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed picker leaves any earlier attached photo in place.
		if (resultCode != RESULT_OK)
			return;
		try {
			// A gallery pick brings its Uri in the Intent, while a camera result is read from the
			// Uri made before launch; an exception, such as an unreadable Uri, is only logged.
			Uri uri = requestCode == GALLERY_REQUEST ? data.getData() : cameraUri;
			setPhoto(BitmapFactory.decodeStream(getContentResolver().openInputStream(uri)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// The photo waits for the send button; at most 1024 px on its longer side.
	private void setPhoto(Bitmap bitmap) {
		// For example, 4000x3000 gives a scale of 0.256 and a 1024x768 result; smaller images and
		// null pass through unchanged.
		if (bitmap != null && Math.max(bitmap.getWidth(), bitmap.getHeight()) > 1024) {
			float scale = 1024f / Math.max(bitmap.getWidth(), bitmap.getHeight());
			bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
		}
		// A null bitmap clears the attachment and resets the button label.
		photo = bitmap;
		((Button) findViewById(R.id.photoBtn)).setText(bitmap == null ? R.string.event_photo : R.string.event_photo_attached);
	}

	// FriendFragment asks the server for the people itself and shows them in its host.
	private void getPeople() {
		Intent i = new Intent(this, FragmentHostActivity.class);
		i.putExtra(FragmentHostActivity.FRAGMENT_EXTRA, FriendFragment.class.getName());
		i.putExtra(FragmentHostActivity.TITLE_EXTRA, R.string.event_people);
		// An empty friend list goes along with the event id under CURRENT_ID.
		i.putExtra(FriendFragment.CURRENT_FRIENDS, new ArrayList<Friend>());
		i.putExtra(FriendFragment.CURRENT_ID, mEvent.get_id());
		startActivity(i);
	}

	private void loadImagesLater() {
		// Runs 400 ms later on the thread that posted it; by then loadImages returns at once if
		// the activity is finishing.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				loadImages();
			}
		}, 400);
	}

	// Avatars through each row's ImageTag, and the comment photos whose tag is their URL.
	private void loadImages() {
		if (isFinishing())
			return;
		ImageManager man = ImageManager.getInstance(getApplicationContext());
		// Avatars are rounded to 36 dp with a 2 dp border, converted to pixels for this screen;
		// density 2 gives 72 px and 4 px.
		final int size = (int) (36 * getResources().getDisplayMetrics().density);
		final int border = (int) (2 * getResources().getDisplayMetrics().density);
		// Only rows currently attached to the list are visited.
		for (int j = 0; j < mListView.getChildCount(); j++) {
			View row = mListView.getChildAt(j);
			final ImageView userphoto = (ImageView) row.findViewById(R.id.userphoto);
			if (userphoto != null && userphoto.getTag() instanceof EventMessageAdapter.ImageTag) {
				EventMessageAdapter.ImageTag tag = (EventMessageAdapter.ImageTag) userphoto.getTag();
				// to_download is cleared before the request, so each tag starts at most one avatar
				// download even when loadImages runs again in the meantime.
				if (tag.to_download) {
					tag.to_download = false;
					man.getBitmap(tag.url, true, new ImageManager.ImageListener() {
						public void onSuccess(Bitmap bitmap) {
							userphoto.setImageBitmap(Utils.getRoundedBitmap(bitmap, size, border));
						}

						public void onError() {
						}
					});
				}
			}
			final ImageView image = (ImageView) row.findViewById(R.id.image);
			// A comment image is fetched only when it is visible and tagged with a URL under the
			// event image base, so rows without a photo are skipped.
			if (image != null && image.getVisibility() == View.VISIBLE && image.getTag() instanceof String
					&& ((String) image.getTag()).startsWith(Constants.getEVENT_IMAGE_BASE_URL())) {
				final String url = (String) image.getTag();
				man.getBitmap(url, false, new ImageManager.ImageListener() {
					public void onSuccess(Bitmap bitmap) {
						// The tag is checked again on arrival, because a recycled row may by then
						// be showing another comment's image.
						if (url.equals(image.getTag()))
							image.setImageBitmap(bitmap);
					}

					public void onError() {
					}
				});
			}
		}
	}

	/**
	 * Sends body as UTF-8 JSON and passes the raw string reply to listener; the check-in, comment
	 * page and text comment calls all come through here.
	 */
	private void post(String url, final Object body, Response.Listener<String> listener, Response.ErrorListener error) {
		StringRequest req = new StringRequest(Request.Method.POST, url, listener, error) {
			@Override
			public String getBodyContentType() {
				return "application/json";
			}

			@Override
			public byte[] getBody() throws AuthFailureError {
				try {
					// Serialized when Volley asks for the body, not when the request object is
					// built.
					return new Gson().toJson(body).getBytes("UTF-8");
				} catch (UnsupportedEncodingException e) {
					// UTF-8 is always supported on Java platforms, so this empty body is not
					// reached in practice.
					return new byte[0];
				}
			}
		};
		req.setRetryPolicy(Utils.getDefaultPolicy());
		// Replies are never cached, so every call reaches the server.
		req.setShouldCache(false);
		mQueue.add(req);
	}

	/**
	 * Shared error handler: it logs the Volley error and shows the given string resource as a long
	 * toast.
	 */
	private Response.ErrorListener toastOnError(final int text) {
		return new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				Utils.Log("###EventDetail error: " + error.toString());
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
			}
		};
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The toolbar's Up button simply closes the screen, returning whatever result checkin
			// set.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		// LifecycleManager is told of each start and stop before the matching super call.
		LifecycleManager.onActivityStarted(getApplicationContext());
		super.onStart();
	}

	@Override
	protected void onStop() {
		LifecycleManager.onActivityStopped(getApplicationContext());
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the dispatchers of the queue created in onCreate.
		mQueue.stop();
	}
}
