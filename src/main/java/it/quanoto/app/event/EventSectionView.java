/*
 * Shows one section of events as a list inside a RelativeLayout, with a progress bar while the
 * events are null and an empty-state text when there are none. `init` inflates the layout, chooses
 * which of the three views is visible, builds a `SlidingEventAdapter` for a non-empty list and
 * wires the click and scroll listeners. The later updates (`addEvent`, `addMyEvents`,
 * `updateList`, `updateEventChecked`) change the `events` field and then go through `setAdapter`.
 * `setAdapter` redoes the visibility, creates or refreshes the adapter and schedules a delayed
 * image load for the rows on screen.
 */
package it.quanoto.app.event;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.quanoto.app.MainActivity;
import it.quanoto.app.R;
import it.quanoto.app.beans.Event;
import it.quanoto.app.beans.PlaceEvents;
import it.quanoto.app.imageloader.ImageManager;
import it.quanoto.app.utils.Utils;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class EventSectionView extends RelativeLayout {

	private boolean loading;
	private boolean lastPage;
	private int section;
	/**
	 * Only the Activity constructor sets one of these two references, picking by the activity's
	 * type; which one is set decides what a row click does.
	 */
	private WeakReference<MainActivity> weak;
	private WeakReference<EventListActivity> weakList;
	/**
	 * `oldEvents` holds the last batch passed to `updateList` in section 1; `addMyEvents` appends
	 * it after the new list.
	 */
	private List<Event> events,oldEvents;
	private Location location;
	private int currentPage;
	
	public List<Event> getCurrentEvents() {
		return events;
	}
	
	public EventSectionView(Activity activity,List<Event> events,int section,Location location) {
		// `init` runs last because it reads `events`, `section` and `location`, which must already
		// be assigned.
		super(activity.getApplicationContext());
		if (events != null) {
			// The given list is copied into a new list, so later inserts here do not change the
			// caller's list.
			this.events = new ArrayList<Event>();
			this.events.addAll(events);	
		}
		this.section = section;
		this.location = location;
		if (activity instanceof MainActivity) {
			weak = new WeakReference<MainActivity>((MainActivity) activity);	
		}
		else {
			weakList = new WeakReference<EventListActivity>((EventListActivity) activity);	
		}
		init();
	}
	
	/**
	 * The context-only constructors leave `events` null, so `init` shows the progress bar until
	 * data arrives.
	 */
	public EventSectionView(Context context) {
		super(context);
		init();
	}

	public EventSectionView(Context context,AttributeSet attrs) {
        super(context, attrs);
        init();
    }
	
	public static final int PAGE_SIZE = 50;
	
	public EventSectionView(Context context, AttributeSet attrs, int defStyle) {
	  	super(context, attrs, defStyle);
	  	init();
	}
	
	private void init() {
		lastPage = false;
		currentPage = 1;
		loading = false;
		inflate(getContext(), R.layout.simple_list, this);
		
		final ListView lv = (ListView) findViewById(R.id.shoutList);
		ColorDrawable divcolor = new ColorDrawable(Color.TRANSPARENT);
		lv.setDivider(divcolor);	
		TextView emptyList = (TextView) findViewById(R.id.emptyList);
		emptyList.setText(R.string.empty_spot_list);	
		
		ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
		
		// There are three display states: null events show only the progress bar, an empty list
		// shows only the empty text, and anything else shows the list.
		int nEvents = events == null ? 0 : events.size();
		if (events == null) {
			lv.setVisibility(View.GONE);
			emptyList.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
		}
		else if (nEvents == 0) {
			lv.setVisibility(View.GONE);
			emptyList.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
		}
		else {
			lv.setVisibility(View.VISIBLE);
			emptyList.setVisibility(View.GONE);
			progress.setVisibility(View.GONE);
			List<Event> listShouts;
			// Section 1 keeps the given order and section 0 sorts a copy by start date, latest
			// first; the `events` field itself stays unsorted. Any other section gets an empty
			// adapter.
			if (section == 1) {
				listShouts = new ArrayList<Event>(events);	
			}
			else if (section == 0) {
				listShouts = new ArrayList<Event>(events);	
				Collections.sort(listShouts, timeComparator);
			}
			else {
				listShouts = new ArrayList<Event>();	
			}
			
			FragmentActivity activity = weak == null ? weakList.get() : weak.get();
			SlidingEventAdapter adapter = new SlidingEventAdapter(activity,listShouts,location);
			lv.setAdapter(adapter);
			
			// The load is delayed because `loadFriendImages` only walks rows already attached to
			// the ListView.
			loadImagesDelayed(lv);
		}
		
		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,long id) {
				SlidingEventAdapter adapter = (SlidingEventAdapter) arg0.getAdapter();
				Event ev = (Event) adapter.getItem(position);
				
				// `live` starts true, so an event whose dates fail to parse is treated as live.
				boolean live = true;
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
				// The server's times are UTC.
				format.setTimeZone(TimeZone.getTimeZone("GMT"));
				try {
					Date start = format.parse(ev.getStartDate());
					Date end = format.parse(ev.getEndDate());
					long now = System.currentTimeMillis();
					// Both bounds are strict: an event whose start equals the current millisecond
					// is not live.
					live = now > start.getTime() && now < end.getTime();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// In the main activity, clicking a row that is not yet selected selects it,
				// redraws it and reloads images. A live event is then opened by id, and any other
				// event is passed whole to `createAndGoToEvent`.
				if (weak != null && weak.get() != null) {
					
					if (adapter.getSelectedPosition() != position) {
						adapter.setSelectedPosition(position, true);
						adapter.notifyDataSetChanged();
						loadImagesDelayed(lv);	
					}
					MainActivity activity = weak.get();
					if (live) {
						activity.goToEvent(ev.get_id());
					}
					else {
						activity.createAndGoToEvent(ev);	
					}
				}
				else if (weakList != null && weakList.get() != null) {
					EventListActivity activity = weakList.get();

					// In the list activity, the single event is wrapped in a `PlaceEvents` for the
					// detail screen. "lat" and "lon" are added only when a location is known.
					PlaceEvents placeEvents = new PlaceEvents();
					List<Event> listEvents = new ArrayList<Event>();
					listEvents.add(ev);
					placeEvents.setListEvents(listEvents);		
					
					Intent intent = new Intent(activity,EventDetailActivity.class);
					intent.putExtra("shout_list_extra",placeEvents);
					if (location != null) {
						intent.putExtra("lat", location.getLatitude());
						intent.putExtra("lon", location.getLongitude());	
					}
					activity.startActivityForResult(intent, 0);
				}
				
			
			}
		
		};
		
		lv.setOnItemClickListener(listener);
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Images load only once scrolling stops.
				if(scrollState == SCROLL_STATE_IDLE) {
					loadFriendImages(lv);
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
	}
	
	/**
	 * The Handler uses the calling thread's looper; after 700 ms it loads images for whatever rows
	 * are visible then.
	 */
	public void loadImagesDelayed(final ListView lv) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				loadFriendImages(lv);
			}
		}, 700);
	}
	
	/**
	 * Only the currently attached child rows are handled, not the whole adapter. Each row's image
	 * tag is the key passed to `ImageManager`, and a row with no tag gets the placeholder.
	 */
	public void loadFriendImages(ListView listView) {
		ImageManager man = ImageManager.getInstance(getContext());
		for (int j = 0; j < listView.getChildCount(); j++) {
			View view = listView.getChildAt(j);
			final ImageView shoutFoto = (ImageView) view.findViewById(R.id.eventFoto);
			if (shoutFoto.getTag() != null) {						
				man.getBitmap((String) shoutFoto.getTag(), false,
						new ImageManager.ImageListener() {

							@Override
							public void onSuccess(Bitmap bitmap) {
								
								// The target is 86 dp high and half the screen width minus 8 dp.
								// For example, with a density of 2 and a width of 1080 px, the
								// height is 172 and the width is 540 - 16 = 524.
								int height = (int) (86*getResources().getDisplayMetrics().density);
								int width = getResources().getDisplayMetrics().widthPixels/2 - (int) (8*getResources().getDisplayMetrics().density);
								
								Bitmap newImage = Utils.resizeBitmap(bitmap, width, height, null);
								shoutFoto.setImageBitmap(newImage);
							}

							@Override
							public void onError() {
								shoutFoto.setImageResource(R.drawable.foto_placeholder);
							}
						});				
			} else {
				shoutFoto.setImageResource(R.drawable.foto_placeholder);
			}
		}
	}
	
	/**
	 * The new event goes to the front of the list, creating the list if needed, so it is the first
	 * row shown.
	 */
	public void addEvent(Event event) {
		if (events == null) {
			events = new ArrayList<Event>();	
		}
		events.add(0, event);
		setAdapter();
	}
	
	/**
	 * The passed list becomes the field itself, not a copy, and the last section-1 batch from
	 * `updateList` is appended after it.
	 */
	public void addMyEvents(List<Event> events) {
		this.events = events;
		if (oldEvents != null) {
			this.events.addAll(oldEvents);	
		}
		setAdapter();
	}
	
	/**
	 * Unlike `init`, null events count as empty here, so the empty text shows instead of the
	 * progress bar. The adapter is created only when `init` did not create one, which happens for
	 * null or empty lists.
	 */
	private void setAdapter() {
		final ListView lv = (ListView) findViewById(R.id.shoutList);
		TextView emptyList = (TextView) this.findViewById(R.id.emptyList);
		ProgressBar progress = (ProgressBar) this.findViewById(R.id.progress);
		SlidingEventAdapter adapter = (SlidingEventAdapter) lv.getAdapter();
		
		int nEvents = events == null ? 0 : events.size();
		if (nEvents == 0) {
			lv.setVisibility(View.GONE);
			emptyList.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
		}
		else {
			lv.setVisibility(View.VISIBLE);
			emptyList.setVisibility(View.GONE);
			progress.setVisibility(View.GONE);
		}
		
		if (adapter == null) {
			FragmentActivity activity = (weak == null) ? weakList.get() : weak.get();
			if (activity != null) {
				adapter = new SlidingEventAdapter(activity, events,location);	
			}
			lv.setAdapter(adapter);	
		}
		else {
			// An existing adapter gets the field's list as is; no sorting happens on this path.
			adapter.updateList(events);
		}
		
		loadImagesDelayed(lv);
	}
	
	/**
	 * New events are appended to the current list. Section 0 then re-sorts the whole list, and
	 * section 1 remembers this batch for `addMyEvents`.
	 */
	public void updateList(List<Event> events) {
		if (this.events == null) {
			this.events = new ArrayList<Event>();	
		}
		this.events.addAll(events);
		
		if (section == 0) {
			Collections.sort(this.events, timeComparator);	
		}
		else if (section == 1) {
			 oldEvents = events;
		}
		setAdapter();
	}
	
	/**
	 * The new location is stored for `distanceComparator` and passed to the adapter, if the list
	 * has one.
	 */
	public void updateLocation(Location location) {
		this.location = location;
		ListView lv = (ListView) EventSectionView.this.findViewById(R.id.shoutList);
		if (lv != null) {
			SlidingEventAdapter adapter = (SlidingEventAdapter) lv.getAdapter();
			if (adapter != null) {
				adapter.updateLocation(location);
			}
		}
	}
	
	/**
	 * Only the first event with the same id is flagged, then the list is refreshed; nothing
	 * happens while `events` is null.
	 */
	public void updateEventChecked(Event event) {
		if (events != null) {
			for (Event ev:events) {
				if (ev.get_id().equals(event.get_id())) {
					ev.setYouarein(true);
					break;
				}
			}
			setAdapter();
		}
	}
	
	// Orders events by start date, latest first
	public static Comparator<Event> timeComparator = new Comparator<Event>() {
		
		@Override
		public int compare(Event lhs, Event rhs) {
			String ldateStr = lhs.getStartDate();
			String rdateStr = rhs.getStartDate();
			long ltime = 0, rtime = 0;
			// No time zone is set here, so both dates parse in the default zone; the difference
			// between them is the same either way.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.getDefault());
			try {
				ltime = format.parse(ldateStr).getTime();
				rtime = format.parse(rdateStr).getTime();
				// This is the difference in whole seconds. For example, a start of 10:00:00 on the
				// left and 10:00:05 on the right gives 5, so the right one sorts first. Sub-second
				// differences and parse failures give 0.
				return (int) ((rtime - ltime ) / 1000);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return 0;
		}
	};
	
	/**
	 * This compares two events by distance from the stored location, nearest first. The metre
	 * difference is truncated, so 120.7 - 80.2 gives 40 and gaps under 1 m count as equal. With no
	 * location, every pair counts as equal.
	 */
	public Comparator<Event> distanceComparator = new Comparator<Event>() {
		
		@Override
		public int compare(Event lhs, Event rhs) {
			if (location == null) {
				return 0;
			}
			else {
				Location ll = new Location("test");
				ll.setLatitude(lhs.getLoc().getLat());
				ll.setLongitude(lhs.getLoc().getLng());
				float ldist = location.distanceTo(ll);
				
				Location rl = new Location("test");
				rl.setLatitude(rhs.getLoc().getLat());
				rl.setLongitude(rhs.getLoc().getLng());
				float rdist = location.distanceTo(rl);
				
				return (int)(ldist - rdist);
			}
		}
	};

}
