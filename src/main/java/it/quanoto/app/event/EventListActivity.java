/*
 * Two-tab screen of event lists. The intent supplies the current and old event lists plus a
 * latitude and longitude, and each tab page is an EventSectionView built from one list and that
 * location. mTabs gives the tab titles and colours. The inner adapter keeps a map from tab
 * position to its live view, so updateImages and check-in results can reach pages that are already
 * built. A check-in result returned here is added to the second tab and passed on to this
 * activity's own caller, and a screen view is sent to the analytics tracker on creation.
 */
package it.quanoto.app.event;

import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.quanoto.app.DemoApplication;
import it.quanoto.app.R;
import it.quanoto.app.beans.Event;
import it.quanoto.app.utils.LifecycleManager;
import it.quanoto.app.utils.Utils;
import it.quanoto.app.views.SlidingTabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Visualizza le attività della lista di hotspot
 *
 */
public class EventListActivity extends AppCompatActivity {

	private ViewPager mViewPager;
	private List<Event> oldEvents;
	private List<Event> events;
	/**
	 * Order matters: index 0 titles the page showing events, index 1 the page showing oldEvents,
	 * and the tab colorizer reads colours by the same index.
	 */
	private final List<EventSlidingFragment.SamplePagerItem> mTabs = new ArrayList<EventSlidingFragment.SamplePagerItem>();
	private Location location;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.top_shout);
		
		DemoApplication application = (DemoApplication) getApplication();
		Tracker t = application.getDefaultTracker();
		t.setScreenName("Lista HOTSPOT da MENU");
		t.send(new HitBuilders.ScreenViewBuilder().build());
		
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.event_color));
        toolbar.setTitleTextColor(getResources().getColor(R.color.textPrimary));
        setSupportActionBar(toolbar);
        
        this.setTitle(R.string.menu_hotspot);
        if(getSupportActionBar() != null) {
	        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	        getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        
        mTabs.add(new EventSlidingFragment.SamplePagerItem(getString(R.string.shout_tab_recents), Color.WHITE, Color.TRANSPARENT));
        mTabs.add(new EventSlidingFragment.SamplePagerItem(getString(R.string.shout_tab_mine), Color.WHITE, Color.TRANSPARENT));
        
        // Both lists are read unchecked from serializable extras and handed as they are to
        // EventSectionView, null included when an extra is absent.
        oldEvents = (List<Event>) getIntent().getSerializableExtra("oldevents");
        events = (List<Event>) getIntent().getSerializableExtra("events");
        // A missing lat or lon extra leaves that coordinate at 0.0.
        location = new Location("");
        location.setLatitude(getIntent().getDoubleExtra("lat", 0.0));
        location.setLongitude(getIntent().getDoubleExtra("lon", 0.0));
        
    	mViewPager = (ViewPager) findViewById(R.id.slidingviewpager);
      	mViewPager.setAdapter(new SampleFragmentPagerAdapter(location));
      	// With only two pages, a limit of 1 keeps the neighbour of the current page built, so once
      	// laid out both section views stay in viewMap.
      	mViewPager.setOffscreenPageLimit(1);
      	
        // Give the SlidingTabLayout the ViewPager, this must be done AFTER the ViewPager has had
        // it's PagerAdapter set.
        final SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        
        // Now give the SlidingTabLayout the ViewPager
        slidingTabLayout.setViewPager(mViewPager);
        slidingTabLayout.setVisibility(View.VISIBLE);
        
        // customize tab colors
        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return mTabs.get(position).getIndicatorColor();
            }

            @Override
            public int getDividerColor(int position) {
                return mTabs.get(position).getDividerColor();
            }
        });
        
        slidingTabLayout.setBackgroundColor(getResources().getColor(R.color.event_color));
        
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only result code EVENT_CHECKIN_RESULT with data is handled. The same code and data are
		// passed up with setResult so the caller of this activity receives them too.
		if(resultCode == EventDetailActivity.EVENT_CHECKIN_RESULT && data != null) {
			// The cast relies on the adapter set in onCreate.
			SampleFragmentPagerAdapter adapter = (SampleFragmentPagerAdapter) mViewPager.getAdapter();
			adapter.updateVal(data);
			
			// Report this to activities downwards.
			setResult(EventDetailActivity.EVENT_CHECKIN_RESULT, data);
		}
	}
	
	public void updateImages() {
		((SampleFragmentPagerAdapter) mViewPager.getAdapter()).updateImages();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up navigation finishes the activity, and the item is still passed on to super.
		if (item.getItemId() == android.R.id.home)
			this.finish();
		
		return super.onOptionsItemSelected(item);
	}
	
	class SampleFragmentPagerAdapter extends PagerAdapter {

		private Location location;
		/**
		 * Filled in instantiateItem and emptied in destroyItem, so it only holds pages the pager
		 * currently has built.
		 */
		private Map<Integer, View> viewMap;

		public SampleFragmentPagerAdapter(Location loc) {
			super();
			location = loc;
			viewMap = new HashMap<>();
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
			// Position 0 shows events; every other position shows oldEvents.
			List<Event> eventList = (position == 0) ? events : oldEvents;
			EventSectionView v = new EventSectionView(EventListActivity.this, eventList, position, location);
			container.addView(v, 0);
			
			viewMap.put(position, v);

			return v;
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			return view == o;
		}

		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {
			collection.removeView((View) view);
			viewMap.remove(position);
		}

		public void updateImages() {
			EventSectionView view;
			
			// Each built page reloads the images of its shoutList ListView; pages not yet built
			// are skipped.
			for(int i=0; i < getCount(); i++) {
				view = (EventSectionView) viewMap.get(i);
				if(view != null) {
					ListView lv = (ListView) view.findViewById(R.id.shoutList);
					view.loadImagesDelayed(lv);
				}
			}
		}

		public void updateVal(Intent data) {
			// Only the page at position 1, the oldEvents tab, gets the checked-in event from the
			// shout_list_extra extra; if that page is not built, the event is dropped.
			EventSectionView view = (EventSectionView) viewMap.get(1);
			Event curr = (Event) data.getSerializableExtra("shout_list_extra");
			
			if(view != null) {
				view.addEvent(curr);
			}
		}
	}
	
	@Override
	protected void onStart() {
		// LifecycleManager is told of the start before super.onStart, and of the stop before
		// super.onStop.
		LifecycleManager.onActivityStarted(getApplicationContext());
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		LifecycleManager.onActivityStopped(getApplicationContext());
		super.onStop();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Logs when the garbage collector finalizes the activity.
		Utils.Log("##ListEventActivity finalize");
	}
}
