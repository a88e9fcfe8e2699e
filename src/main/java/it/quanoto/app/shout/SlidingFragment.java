/*
 * Shows shouts in four swipeable tabs and also holds a second, older list of shouts fetched from
 * the server. The host pushes data in through updateShouts, which rebuilds the pager adapter from
 * the new shouts and location. The first such call also starts a background POST, and its result
 * lands in oldShouts through updateOldShouts. The inner adapter maps each position to its live
 * page, so selection, image and old-shout updates can reach every built tab. mCurrentPosition,
 * kept by the page-change listener, decides which page handleShoutSelected works on, and
 * updateShouts needs onViewCreated to have run first because it uses mViewPager.
 */
package it.quanoto.app.shout;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.Gson;

import it.quanoto.app.MainActivity;
import it.quanoto.app.R;
import it.quanoto.app.beans.PlaceShouts;
import it.quanoto.app.beans.ShoutRequest;
import it.quanoto.app.beans.ShoutResponse;
import it.quanoto.app.utils.Constants;
import it.quanoto.app.utils.Utils;
import it.quanoto.app.views.SlidingTabLayout;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SlidingFragment extends Fragment {

	/**
	 * Filled with four entries by onCreate; its size is the adapter's page count, and its order
	 * maps page indices to tabs.
	 */
	private final List<SamplePagerItem> mTabs = new ArrayList<SamplePagerItem>();
	private ViewPager mViewPager;
	/**
	 * Index of the selected page, reset to 0 in onViewCreated and updated by
	 * mOnPageChangeListener; read to restore the tab after updateShouts and to find the page for
	 * handleShoutSelected.
	 */
	private int mCurrentPosition;
	/**
	 * Null until the first successful load reaches updateOldShouts; while it is null and no load
	 * is running, each updateShouts call starts another load.
	 */
	private List<ShoutResponse> oldShouts;
	/**
	 * firstStart makes controlOldShouts skip its first call after view creation; oldLoading is
	 * true from loadOldShouts until the task finishes or fails to start, which blocks a second
	 * concurrent load.
	 */
	private boolean firstStart, oldLoading;
	
	public List<ShoutResponse> getOldShouts() {
		return oldShouts;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Tab order fixes page indices 0 recents, 1 near, 2 top, 3 mine, which shoutSelected
		// depends on. Every tab has a white indicator and a transparent divider.
		super.onCreate(savedInstanceState);
		
        /**
         * Populate our tab list with tabs. Each item contains a title, indicator color and divider
         * color, which are used by {@link SlidingTabLayout}.
         */
        mTabs.add(new SamplePagerItem(
                getString(R.string.shout_tab_recents), Color.WHITE, Color.TRANSPARENT));
        mTabs.add(new SamplePagerItem(
        		getString(R.string.shout_tab_near), Color.WHITE, Color.TRANSPARENT));
        mTabs.add(new SamplePagerItem(
        		getString(R.string.shout_tab_top), Color.WHITE, Color.TRANSPARENT));
        mTabs.add(new SamplePagerItem(
        		getString(R.string.shout_tab_mine), Color.WHITE, Color.TRANSPARENT));
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	return inflater.inflate(R.layout.fragment_shout_map, container, false);
    }
    
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
        // Get the ViewPager and set it's PagerAdapter so that it can display items
        mViewPager = (ViewPager) view.findViewById(R.id.slidingviewpager);
        // Starts with no shouts and no location, so the tabs can show before the first
        // updateShouts.
        mViewPager.setAdapter(new SampleFragmentPagerAdapter(null, null, true));
        mViewPager.setOnPageChangeListener(mOnPageChangeListener);
        // With four pages, a limit of 3 keeps every page instantiated, so viewMap holds all of
        // them and the loops in handleOldShouts, updateImages and removeSelection reach every tab.
        mViewPager.setOffscreenPageLimit(3);
        mCurrentPosition = 0;
        firstStart = true;

        // Give the SlidingTabLayout the ViewPager, this must be done AFTER the ViewPager has had
        // it's PagerAdapter set. SlidingTabLayout.setViewPager
        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
        slidingTabLayout.setViewPager(mViewPager);
        slidingTabLayout.setOnPageChangeListener(mOnPageChangeListener);

        slidingTabLayout.setVisibility(View.VISIBLE);

        // Now, colorize the material tabs
        // Set a TabColorizer to customize the indicator and divider colors. Here we just
        // retrieve the tab at the position, and return it's set color
        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
 
            @Override
            public int getIndicatorColor(int position) {
                // position indexes mTabs directly, so it must stay below the four tabs added in
                // onCreate.
                return mTabs.get(position).getIndicatorColor();
            }

            @Override
            public int getDividerColor(int position) {
                return mTabs.get(position).getDividerColor();
            }
            
        });
        slidingTabLayout.setBackgroundColor(getResources().getColor(R.color.shout_color));
    }

    public void updateShouts(List<ShoutResponse> shouts, final Location location, boolean hiddenCache) {
        // A fresh adapter rebuilds every page from the new list and location, and setCurrentItem
        // then returns to the tab held in mCurrentPosition.
        mViewPager.setAdapter(new SampleFragmentPagerAdapter(shouts, location, hiddenCache));
        mViewPager.setCurrentItem(mCurrentPosition);
        // Starts the old-shouts fetch only when none has succeeded yet and none is running; after
        // a failed fetch, the next call retries.
        if (oldShouts == null && !oldLoading)
    		loadOldShouts();
    }
    
    public void startShout(String shoutId) {
    	((SampleFragmentPagerAdapter)mViewPager.getAdapter()).startShout(shoutId);
    }

    public void updateImages() {
    	((SampleFragmentPagerAdapter)mViewPager.getAdapter()).updateImages();
    }

    public void removeSelection() {
    	((SampleFragmentPagerAdapter)mViewPager.getAdapter()).removeSelection();
    }
    
	/**
	 * Marks places whose shouts the current adapter does not already know. The first call after
	 * view creation only clears firstStart. On later calls, a shout counts as known when the
	 * adapter holds one with the same id that is not flagged new; if none of a place's shouts is
	 * known, its first shout gets setIsNew(true). Example: the adapter holds A, not new. Place [B,
	 * A] stays unchanged, and place [C] has C marked new. A place whose only match is flagged new
	 * is also marked.
	 */
	public void controlOldShouts(List<PlaceShouts> posList) {
		if (firstStart)
			firstStart = false;
		else {
			List<ShoutResponse> allShouts = ((SampleFragmentPagerAdapter)mViewPager.getAdapter()).getShouts();
			// Before the first updateShouts the adapter has no list; treating it as empty marks
			// the first shout of every place.
			if (allShouts == null)
				allShouts = new ArrayList<ShoutResponse>();
			for (PlaceShouts ps : posList) {
				boolean trovato = false;
				for (ShoutResponse sr : ps.getListShouts()) {
					for (ShoutResponse osr : allShouts) {
						if (osr.get_id().equals(sr.get_id())) {
							if (!osr.isNew()) {
								trovato = true;
								break;
							}
						}
					}
					// The inner break only leaves the adapter loop, so this one stops scanning the
					// place's remaining shouts.
					if (trovato)
						break;
				}
				if (!trovato)
					ps.getListShouts().get(0).setIsNew(true);
			}
		}
	}
    
    public void shoutSelected(List<ShoutResponse> shoutList) {
    	// A multi-shout selection, or any selection made while the last tab is showing, moves the
    	// pager to tab 1 first; handleShoutSelected then reads mCurrentPosition to find the page
    	// to act on.
    	if (mViewPager.getCurrentItem() == 3 || shoutList.size() > 1)
    		mViewPager.setCurrentItem(1);
    	((SampleFragmentPagerAdapter)mViewPager.getAdapter()).handleShoutSelected(shoutList);
    }
    
    public void loadOldShouts() {
    	oldLoading = true;
    	// The same preferences file is read again by updateOldShouts and startShout.
    	SharedPreferences prefs = getActivity().getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
    	Gson gson = new Gson();
    	ShoutRequest object = new ShoutRequest();
    	Location location = ((MainActivity)getActivity()).getLocation();
    	// Without a known location, the request falls back to coordinates 0.0, 0.0.
    	if (location == null) {
    		object.setLat(0.0);
    		object.setLng(0.0);
    	} else {
    		object.setLat(location.getLatitude());
    		object.setLng(location.getLongitude());
    	}
    	object.setUserID(prefs.getString("user_id", ""));
    	object.setDistance(Constants.SHOUT_DISTANCE);
    	object.setPage(1);
    	// Asks for a single page of up to 50 shouts within Constants.SHOUT_DISTANCE.
    	object.setPageSize(50);
        try {
        	String body = gson.toJson(object);
        	GetShoutsTask task = new GetShoutsTask(this);
			// From API 11, execute() runs tasks one at a time on a shared serial executor, so the
			// thread pool lets this fetch run alongside other tasks.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
	            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, body);
			else
				task.execute(body);
		} catch (Exception e) {
			e.printStackTrace();
			// Clears the flag when the task could not start, so a later updateShouts can retry.
			oldLoading = false;
		}    	
    }
    
    /**
     * Posts the request body on a background thread and hands the parsed list back to the fragment
     * on the main thread.
     */
    static class GetShoutsTask extends AsyncTask<String, Void, List<ShoutResponse>> {

    	/**
    	 * Holding the fragment weakly lets it be collected while the request is in flight;
    	 * onPostExecute then does nothing.
    	 */
    	private WeakReference<SlidingFragment> weak;
		
    	
    	public GetShoutsTask(SlidingFragment frag) {
			weak = new WeakReference<SlidingFragment>(frag);
		}
    	
    	@Override
		protected List<ShoutResponse> doInBackground(String... params) {
    	    HttpURLConnection urlConnection = null;
    	    String body = params[0];

			StringBuilder sb = new StringBuilder();
			String sendUrl = Constants.getGET_SHOUTS_NEW_URL();
			try {
				URL url = new URL(sendUrl);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setDoOutput(true);					
				urlConnection.setRequestMethod("POST");
				urlConnection.setUseCaches(false);
				urlConnection.setConnectTimeout(Constants.TIMEOUT);
				urlConnection.setReadTimeout(Constants.TIMEOUT);
				urlConnection.setRequestProperty("Content-Type", "application/json");
				//open
				urlConnection.connect();
				//setup send
				OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
				wr.write(body);
				wr.close();
				
				// Any status other than 200 logs the status message and falls through to return
				// null.
				int HttpResult = urlConnection.getResponseCode();
				if (HttpResult == HttpURLConnection.HTTP_OK) {
				    BufferedReader br = new BufferedReader(
				            new InputStreamReader(urlConnection.getInputStream(),"utf-8"));
				    String line = null;
				    while ((line = br.readLine()) != null) {
						// readLine strips line breaks, so each line is joined back with "\n"
						// before parsing.
						sb.append(line + "\n");
				    }
				    br.close();
				    Utils.Log("###getShouts2: " + sb.toString());

					Gson gson = new Gson();
					ShoutResponse[] list = gson.fromJson(sb.toString(), ShoutResponse[].class);
					List<ShoutResponse> openShouts = new ArrayList<ShoutResponse>();
					// Keeps only shouts whose isAlive() is false. A 200 reply with an empty array
					// yields an empty, non-null list, which still counts as loaded.
					for (ShoutResponse s : list) {
						if (!s.isAlive())
							openShouts.add(s);
					}
					return openShouts;
				} else {
				    Utils.Log("###getShouts2: " + urlConnection.getResponseMessage());
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs on success, error status and exception alike, so the connection is released
				// on every path.
				if (urlConnection != null)
				    urlConnection.disconnect();
			}
			// Null signals a failed fetch; onPostExecute then leaves oldShouts untouched.
			return null;					
    	}

    	@Override
    	protected void onPostExecute(List<ShoutResponse> result) {
    		SlidingFragment frag = weak.get();
    		if (frag != null) {
    			// The flag is cleared even on failure, so while oldShouts stays null the next
    			// updateShouts tries again.
    			frag.oldLoading = false;
    			if (result != null)
    				frag.updateOldShouts(result);
    		}
    	}
    	
    }
    
	/**
	 * Pushes the old shouts to every live page. It then opens the shout id saved under
	 * "old_shout_id" once, removing the key so it is not reopened. A fragment already detached
	 * from its activity stops after the pages.
	 */
	public void updateOldShouts(List<ShoutResponse> shouts) {
		this.oldShouts = shouts;
        ((SampleFragmentPagerAdapter)mViewPager.getAdapter()).handleOldShouts();
		if (getActivity() == null)
			return;
    	SharedPreferences prefs = getActivity().getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
    	String controlId = prefs.getString("old_shout_id", null);
    	if (controlId != null) {
    		startShout(controlId);
        	prefs.edit().remove("old_shout_id").apply();
    	}
		((MainActivity)getActivity()).shoutLoaded();
	}
     	
    /**
     * Builds one ShoutSectionView per tab from the shouts and location it was created with, plus
     * the fragment's current oldShouts. The fragment replaces the whole adapter in updateShouts,
     * so these two values are fixed for the adapter's lifetime, while oldShouts is read from the
     * fragment each time.
     */
    class SampleFragmentPagerAdapter extends PagerAdapter {

        private List<ShoutResponse> shouts;
        private Location location;
        /**
         * Maps a position to its attached page. Entries are added in instantiateItem and removed
         * in destroyItem, so a lookup returns null for a page that is not built yet or already
         * destroyed.
         */
        private Map<Integer, View> viewMap;
        
        public SampleFragmentPagerAdapter(List<ShoutResponse> shouts, Location location, boolean hiddenCache) {
            this.shouts = shouts;
            this.location = location;
            viewMap = new HashMap<Integer, View>();
        }

        public List<ShoutResponse> getShouts() {
			return shouts;
		}
        
        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabs.get(position).getTitle();
        }

        /**
         * Return the {@link View} which represents the item at position.
         *
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
        	// Pages built after updateOldShouts receive the old shouts here; pages that are
        	// already live get them through handleOldShouts.
        	View v = new ShoutSectionView(getActivity(), shouts, oldShouts, position, location);
        	container.addView(v, 0);
        	viewMap.put(position, v);
        	return v;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page key, so an identity check is
            // enough.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
            viewMap.remove(position);
        }	
        
        /**
         * Looks the id up first in the current shouts, then in oldShouts, and opens
         * ShoutDetailActivity with a one-element list holding the first match. Coordinates are
         * added only when the activity knows a location. startActivityForResult is called on the
         * activity, so the result goes back to the activity, not to this fragment.
         */
        public void startShout(String shoutId) {
        	boolean notfound = true;
        	for (ShoutResponse sr : shouts) {
        		if (sr.get_id().equals(shoutId)) {
        			notfound = false;
    				List<ShoutResponse> shoutList = new ArrayList<ShoutResponse>();
    				shoutList.add(sr);
    				Intent intent = new Intent(getActivity(), ShoutDetailActivity.class);
    				intent.putExtra("shout_list_extra", (Serializable)shoutList);
    				MainActivity mainActivity = ((MainActivity)getActivity());
    				if (mainActivity.getLocation() != null) {
    					intent.putExtra("lat", mainActivity.getLocation().getLatitude());
    					intent.putExtra("lon", mainActivity.getLocation().getLongitude());
    				}
    				getActivity().startActivityForResult(intent, 0);
    				break;
        		}
        	}
			// Whenever the id is missing from the current list, controlNotification runs with that
			// id, whether or not oldShouts contained it.
			if (notfound) {
				if (oldShouts != null) {
		        	for (ShoutResponse sr : oldShouts) {
		        		if (sr.get_id().equals(shoutId)) {
		    				List<ShoutResponse> shoutList = new ArrayList<ShoutResponse>();
		    				shoutList.add(sr);
		    				Intent intent = new Intent(getActivity(), ShoutDetailActivity.class);
		    				intent.putExtra("shout_list_extra", (Serializable)shoutList);
		    				MainActivity mainActivity = ((MainActivity)getActivity());
		    				if (mainActivity.getLocation() != null) {
		    					intent.putExtra("lat", mainActivity.getLocation().getLatitude());
		    					intent.putExtra("lon", mainActivity.getLocation().getLongitude());
		    				}
		    				getActivity().startActivityForResult(intent, 0);
		    				break;				
		        		}
		        	}
				}
				SharedPreferences prefs = getActivity().getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
				ShoutDetailActivity.controlNotification(shoutId, prefs);
			}
        }
    
        public void handleShoutSelected(List<ShoutResponse> shoutList) {
			// The page comes from mCurrentPosition, so a selection made while that page is not
			// built does nothing.
			final View currView = viewMap.get(mCurrentPosition);
			if (currView != null) {
				final ListView lv = (ListView) currView.findViewById(R.id.shoutList);
				final SlidingShoutAdapter adapter = (SlidingShoutAdapter) lv.getAdapter();
			    // The first shout is scrolled into view and selected with true; the rest are
			    // selected with false. Example: ids [X, Y] at positions 4 and 7 scroll to 4, then
			    // also mark 7.
			    for (int i=0; i<shoutList.size(); i++) {
			    	String shoutId = shoutList.get(i).get_id();
			    	int pos = adapter.getShoutPosition(shoutId);
			    	if (i == 0) {
				        lv.setSelection(pos);
				        adapter.setSelectedPosition(pos, true);
			    	} else {
			    		adapter.setSelectedPosition(pos, false);
			    	}
			    }
			    // The list is refreshed 300 ms later through a handler on the calling thread's
			    // looper, not at once.
			    new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
				        adapter.notifyDataSetChanged();
					}
				}, 300);
			    ((ShoutSectionView)currView).loadImagesDelayed(lv);
			}
        }
        
        /**
         * Reaches only live pages; pages built later read oldShouts in instantiateItem.
         */
        public void handleOldShouts() {
			for (int i=0; i<getCount(); i++) {
				final ShoutSectionView view = (ShoutSectionView)viewMap.get(i);
				if (view != null)
					view.handleOldShouts(oldShouts);
			}        	
        }
    	
        public void removeSelection() {
			for (int i=0; i<getCount(); i++) {
				final ShoutSectionView view = (ShoutSectionView)viewMap.get(i);
				if (view != null) {
					ListView lv = (ListView) view.findViewById(R.id.shoutList);
					SlidingShoutAdapter adapter = (SlidingShoutAdapter) lv.getAdapter();
					// A page may not have its list adapter set yet, so such pages are skipped.
					if (adapter != null)
						adapter.removeSelection();
				}
			}
		}
        
        /**
         * Asks each live page to reload the images for its list after a delay.
         */
        public void updateImages() {
			for (int i=0; i<getCount(); i++) {
				final ShoutSectionView view = (ShoutSectionView)viewMap.get(i);
				if (view != null) {
					ListView lv = (ListView) view.findViewById(R.id.shoutList);
					view.loadImagesDelayed(lv);
				}
			}
		}
        
    }    
    
	/**
     * This class represents a tab to be displayed by {@link ViewPager} and it's associated
     * {@link SlidingTabLayout}.
     */
    static class SamplePagerItem {
        private final CharSequence mTitle;
        private final int mIndicatorColor;
        private final int mDividerColor;

        SamplePagerItem(CharSequence title, int indicatorColor, int dividerColor) {
            mTitle = title;
            mIndicatorColor = indicatorColor;
            mDividerColor = dividerColor;
        }

        /** @return the title which represents this tab. */
        CharSequence getTitle() {
            return mTitle;
        }

        /**
         * @return the color to be used for indicator on the {@link SlidingTabLayout}
         */
        int getIndicatorColor() {
            return mIndicatorColor;
        }

        /**
         * @return the color to be used for right divider on the {@link SlidingTabLayout}
         */
        int getDividerColor() {
            return mDividerColor;
        }
    }
    
    /**
     * Tracks the currently selected page.
     */
    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {
            // This index is what updateShouts restores and what handleShoutSelected uses to pick
            // its page.
            mCurrentPosition = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {}
    };
}
