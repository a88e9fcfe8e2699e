/*
 * Hosts a two-tab ViewPager with a SlidingTabLayout, where each page is an `EventSectionView` for
 * section 0 or 1. The inner pager adapter builds the pages and keeps them in `viewMap` by
 * position. On building a page, it asks the activity's `WorkerFragment` to fetch either all events
 * or the user's events. The results come back through the fragment's public methods, which forward
 * to the adapter and from there to the matching page. The close button plays an animation and then
 * asks the parent fragment to close this panel.
 */
package it.quanoto.app.event;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;

import it.quanoto.app.MainActivity;
import it.quanoto.app.R;
import it.quanoto.app.beans.Event;
import it.quanoto.app.beans.PlaceEvents;
import it.quanoto.app.menufragments.DemoFragment;
import it.quanoto.app.shout.ShoutDetailActivity;
import it.quanoto.app.utils.Utils;
import it.quanoto.app.utils.WorkerFragment;
import it.quanoto.app.views.SlidingTabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventSlidingFragment extends Fragment {
	
	private boolean firstStart;
	private boolean oldLoading;
	/**
	 * `mCurrentPosition` is updated by the page listener and read by `handleEventSelected` to find
	 * the visible page.
	 */
	private int mCurrentPosition;
	
	private ViewPager mViewPager;
		  
	/**
	 * This list is filled in `onCreate`; its size is the page count, and its indices are the
	 * section numbers 0 and 1.
	 */
	private final List<SamplePagerItem> mTabs = new ArrayList<SamplePagerItem>();

	/**
	 * This holds the title and the tab colors for one tab.
	 */
	static class SamplePagerItem {
		private final CharSequence mTitle;
		private final int mIndicatorColor;
		private final int mDividerColor;

		SamplePagerItem(CharSequence title, int indicatorColor,int dividerColor) {
			mTitle = title;
			mIndicatorColor = indicatorColor;
			mDividerColor = dividerColor;
		}

		CharSequence getTitle() {
			return mTitle;
		}

		int getIndicatorColor() {
			return mIndicatorColor;
		}

		int getDividerColor() {
			return mDividerColor;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The tabs are added before `onViewCreated` builds the pager, so `getCount` and the
		// colorizer find both entries.
		mTabs.add(new SamplePagerItem(getString(R.string.shout_tab_recents), Color.WHITE, Color.TRANSPARENT));
		mTabs.add(new SamplePagerItem(getString(R.string.shout_tab_mine), Color.WHITE, Color.TRANSPARENT));
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_event_map, container, false);
    }
    
    @Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		mViewPager = (ViewPager) view.findViewById(R.id.eventviewpager);
        // The adapter starts with no events and no location, so the pages show their progress bars
        // until `updateEvents` delivers data.
        mViewPager.setAdapter(new SampleFragmentPagerAdapter(null,null));
        mViewPager.setOnPageChangeListener(mOnPageChangeListener);
        
        mCurrentPosition = 0;
        firstStart = true;
        
        SlidingTabLayout mSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.event_sliding_tabs);
        mSlidingTabLayout.setViewPager(mViewPager);
        mSlidingTabLayout.setOnPageChangeListener(mOnPageChangeListener);
        mSlidingTabLayout.setVisibility(View.VISIBLE);
        
        // The colorizer reads each tab's colors from `mTabs`: a white indicator and a transparent
        // divider for both tabs.
        mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
                return mTabs.get(position).getIndicatorColor();
            }

            @Override
            public int getDividerColor(int position) {
                return mTabs.get(position).getDividerColor();
            }

        });
        
        mSlidingTabLayout.setBackgroundColor(getResources().getColor(R.color.event_color));
        
        ImageView close = (ImageView) view.findViewById(R.id.closeEvents);
		// The close happens only when the animation ends. The parent fragment must be a
		// `DemoFragment` for the cast to hold.
		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AnimatorSet bouncer = Utils.getCoverAnimation(v);
				bouncer.addListener(new Animator.AnimatorListener() {
					
					@Override
					public void onAnimationStart(Animator arg0) {}
					
					@Override
					public void onAnimationRepeat(Animator arg0) {}
					
					@Override
					public void onAnimationEnd(Animator arg0) {
						DemoFragment demo = (DemoFragment) getParentFragment();
						demo.closeSlidingEvent();
					}
					
					@Override
					public void onAnimationCancel(Animator arg0) {}
				});
				bouncer.start();
			}
		});
	}
    
    /**
     * This method and the forwarding methods below use `mViewPager`, so they must not be called
     * before `onViewCreated` has run.
     */
    public void startEvent(String id) {
		SampleFragmentPagerAdapter adapter = (SampleFragmentPagerAdapter) mViewPager.getAdapter();
		adapter.startEvent(id);
	}
    
    public void eventSelected(List<Event> events, int section) {
		// The tab is switched first, because `handleEventSelected` highlights rows in the page at
		// `mCurrentPosition`, which the page listener updates.
		mViewPager.setCurrentItem(section);
		SampleFragmentPagerAdapter adapter = (SampleFragmentPagerAdapter) mViewPager.getAdapter();
		adapter.handleEventSelected(events);
	}
    
    public void updateEvents(List<Event> events, int section) {
		SampleFragmentPagerAdapter adapter = (SampleFragmentPagerAdapter) mViewPager.getAdapter();
		adapter.updateEvents(events,section);
	}
    
    public void removeSelection() {
		SampleFragmentPagerAdapter adapter = (SampleFragmentPagerAdapter) mViewPager.getAdapter();
		adapter.removeSelection();
	}
    
    public void addMyEvent(Event event) {
		SampleFragmentPagerAdapter adapter = (SampleFragmentPagerAdapter) mViewPager.getAdapter();
		adapter.addMyEvent(event);
	}
    
    public void addMyEvents(List<Event> events) {
		SampleFragmentPagerAdapter adapter = (SampleFragmentPagerAdapter) mViewPager.getAdapter();
		adapter.addMyEvents(events);
	}
    
    public List<Event> getCurrentList(int section) {
    	SampleFragmentPagerAdapter adapter = (SampleFragmentPagerAdapter) mViewPager.getAdapter();
		return adapter.getCurrentList(section);
    }
    
    public void updateLocation(Location location) {
		SampleFragmentPagerAdapter adapter = (SampleFragmentPagerAdapter) mViewPager.getAdapter();
		adapter.updateLocation(location);
	}
    
    /**
     * This listener tracks the selected page; it is given both to the pager and to the tab layout.
     */
    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {
			mCurrentPosition = position;
		}
		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {}
		
		@Override
		public void onPageScrollStateChanged(int arg0) {}
	};

	class SampleFragmentPagerAdapter extends PagerAdapter {
		
		/**
		 * `events` holds the latest section-0 list. `startEvent` searches it, and `addMyEvent`
		 * flags events in it.
		 */
		private List<Event> events;
		private Location location;
		/**
		 * `viewMap` holds only the pages currently built, since `destroyItem` removes them.
		 * Methods that find no page for a section skip it.
		 */
		private Map<Integer, View> viewMap;
		
		public SampleFragmentPagerAdapter(List<Event> events,Location location) {
			this.events = events;
			this.location = location;
			viewMap = new HashMap<Integer, View>();
		}
		
		public List<Event> getEvents() {
			return events;
		}
		
		public List<Event> getCurrentList(int section) {
			EventSectionView view = (EventSectionView) viewMap.get(section);
			// This returns null when that page has not been built.
			return view != null ? view.getCurrentEvents() : null;
		}
		
		@Override
		public int getCount() {
			return mTabs.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mTabs.get(position).getTitle();
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page is built from the adapter's current `events` and `location`, and only
			// section-0 updates set `events`. The view is added at index 0 of the container.
			View v = new EventSectionView(getActivity(),events,position,location);
			container.addView(v, 0);
			viewMap.put(position, v);
			
			// A fetch is started every time a page is built: position 0 asks for all events, and
			// any other position asks for the user's own events.
			MainActivity activity = (MainActivity) getActivity();
			if (activity != null) {
				WorkerFragment worker = activity.getWorkerFragment();
				if (position == 0) {
					worker.getEvents();
				}
				else {
					worker.getMyEvents();
				}
			}
			
			return v;
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page object is the view itself, so identity comparison is enough.
			return view == object;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
			viewMap.remove(position);
		}

		public void updateEvents(List<Event> events, int section) {
			// Only the section-0 list is kept. When the target page is not built, section-1 data
			// is only logged and not stored.
			if (section == 0) {
				this.events = events;	
			}
			EventSectionView view = (EventSectionView) viewMap.get(section);
			if (view != null) {
				// The page's `updateList` appends these events to what it already shows.
				view.updateList(events);	
			}
			else {
				Utils.Log("##view dell'adapter non ancora create");
			}
		}
		
		/**
		 * The user's own events always go to the page at position 1.
		 */
		public void addMyEvents(List<Event> events) {
			EventSectionView view = (EventSectionView) viewMap.get(1);
			if (view != null) {
				view.addMyEvents(events);	
			}
		}
		
		/**
		 * The new event goes to the front of the "mine" page. The same id is flagged as joined in
		 * the stored recents list, and the recents page is refreshed through `updateEventChecked`.
		 */
		public void addMyEvent(Event event) {
			EventSectionView v = (EventSectionView) viewMap.get(1);
			if (v != null) {
				v.addEvent(event);	
			}
			
			if (events != null) {
				for (Event ev:events) {
					if (ev.get_id().equals(event.get_id())) {
						ev.setYouarein(true);
						break;
					}
				}
			}
			
			EventSectionView v2 = (EventSectionView) viewMap.get(0);
			if (v2 != null) {
				v2.updateEventChecked(event);	
			}
		}
		
		/**
		 * The event is looked up by id in the recents list. If found, the detail screen opens with
		 * it and with the activity's location when known. If not found, the id goes to
		 * `ShoutDetailActivity.controlNotification` with the "shared_preferences" store. Nothing
		 * happens while `events` is null.
		 */
		public void startEvent(String id) {
			boolean notfound = true;
			if (events != null) {
				for (Event sr:events) {
					if (sr.get_id().equals(id)) {
						notfound = false;
						Intent intent = new Intent(getContext(), EventDetailActivity.class);
						PlaceEvents placeEvents = new PlaceEvents();
						List<Event> listEvents = new ArrayList<Event>();
						listEvents.add(sr);
						placeEvents.setListEvents(listEvents);
						intent.putExtra("shout_list_extra",placeEvents);
						if (((MainActivity)getActivity()).getLocation() != null) {
							intent.putExtra("lat", ((MainActivity)getActivity()).getLocation().getLatitude());
							intent.putExtra("lon", ((MainActivity)getActivity()).getLocation().getLongitude());		
						}
						getActivity().startActivity(intent);
						break;
					}
				}
				
				if (notfound) {
					ShoutDetailActivity.controlNotification(id, getActivity().getSharedPreferences("shared_preferences", Context.MODE_PRIVATE));
				}
			}
		}
		
		public void handleEventSelected(List<Event> events) {
			View currView = viewMap.get(mCurrentPosition);
			if (currView != null) {
				ListView lv = (ListView) currView.findViewById(R.id.shoutList);
				final SlidingEventAdapter adapter = (SlidingEventAdapter) lv.getAdapter();
				
				// The first event is scrolled to and selected with the true flag; the others are
				// selected with false. Each id is mapped to a row through `getEventPosition`.
				for (int j = 0; j < events.size(); j++) {
					String id = events.get(j).get_id();
					int pos = adapter.getEventPosition(id);
					if (j == 0) {
						lv.setSelection(pos);
						adapter.setSelectedPosition(pos, true);	
					}
					else {
						adapter.setSelectedPosition(pos, false);
					}
				}
				// The redraw comes 300 ms later, and the images reload after the view's own 700 ms
				// delay, so the images load after the redraw.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						adapter.notifyDataSetChanged();
					}
				}, 300);

				((EventSectionView)currView).loadImagesDelayed(lv);
			}
		}
		
		/**
		 * Every built page has its adapter's selection cleared; pages without an adapter are
		 * skipped.
		 */
		public void removeSelection() {
			for (int i = 0; i < getCount(); i++) {
				EventSectionView view = (EventSectionView) viewMap.get(i);
				if (view != null) {
					ListView lv = (ListView) view.findViewById(R.id.shoutList);
					SlidingEventAdapter adapter = (SlidingEventAdapter) lv.getAdapter();
					if (adapter != null) {
						adapter.removeSelection();
					}	
				}
			}
		}
		
		public void updateLocation(Location location) {
			// The location is stored so that pages built later start with it, then pushed to each
			// page already built.
			this.location = location;
			for (int i = 0; i < getCount(); i++) {
				EventSectionView view = (EventSectionView) viewMap.get(i);
				if (view != null) {
					view.updateLocation(location);	
				}
			}
		}
	}

}
