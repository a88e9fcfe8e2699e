/*
 * Shows shouts in four swipeable tabs under a coloured toolbar. Each page is a ShoutSectionView
 * built from its position, the same shouts list, the older list and a location read from the
 * launching intent. The pager adapter keeps the live page views in a map by position so that
 * activity-level calls can reach them. onActivityResult passes a modified shout on to the pages,
 * and updateImages asks each page to load its list images. Start and stop are reported to a
 * lifecycle helper.
 */
package it.quanoto.app.shout;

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
import it.quanoto.app.beans.ShoutResponse;
import it.quanoto.app.utils.LifecycleManager;
import it.quanoto.app.utils.Utils;
import it.quanoto.app.views.SlidingTabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopShoutActivity extends AppCompatActivity {

    /**
     * Tab definitions; their order fixes page positions, titles and indicator and divider colours,
     * and their count is the pager's page count.
     */
    private final List<SlidingFragment.SamplePagerItem> mTabs = new ArrayList<SlidingFragment.SamplePagerItem>();

    private ViewPager mViewPager;

    /**
     * Both lists arrive serialized in intent extras and are passed to every page.
     */
    private List<ShoutResponse> shouts, oldShouts;
    private Location location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.top_shout);

        DemoApplication application = (DemoApplication) getApplication();
        Tracker t = application.getDefaultTracker();
        t.setScreenName("Lista SHOUT da MENU");
        t.send(new HitBuilders.ScreenViewBuilder().build());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.shout_color));
        toolbar.setTitleTextColor(getResources().getColor(R.color.textPrimary));
        setSupportActionBar(toolbar);

        setTitle(R.string.menu_shout);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        mTabs.add(new SlidingFragment.SamplePagerItem(getString(R.string.shout_tab_recents), Color.WHITE, Color.TRANSPARENT));
        mTabs.add(new SlidingFragment.SamplePagerItem(getString(R.string.shout_tab_near), Color.WHITE, Color.TRANSPARENT));
        mTabs.add(new SlidingFragment.SamplePagerItem(getString(R.string.shout_tab_top), Color.WHITE, Color.TRANSPARENT));
        mTabs.add(new SlidingFragment.SamplePagerItem(getString(R.string.shout_tab_mine), Color.WHITE, Color.TRANSPARENT));

        oldShouts = (List<ShoutResponse>) getIntent().getSerializableExtra("oldshouts");
        shouts = (List<ShoutResponse>) getIntent().getSerializableExtra("shouts");
        // Missing coordinates default to 0, so the location object always exists even without
        // extras.
        location = new Location("");
        location.setLatitude(getIntent().getDoubleExtra("lat", 0));
        location.setLongitude(getIntent().getDoubleExtra("lon", 0));
        // Get the ViewPager and set it's PagerAdapter so that it can display items
        mViewPager = (ViewPager) findViewById(R.id.slidingviewpager);
        mViewPager.setAdapter(new SampleFragmentPagerAdapter(shouts, location));
        // A limit of 3 with four pages keeps every page created, since from any page all the
        // others are within three positions.
        mViewPager.setOffscreenPageLimit(3);

        // Give the SlidingTabLayout the ViewPager, this must be done AFTER the ViewPager has had
        // it's PagerAdapter set.
        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        slidingTabLayout.setViewPager(mViewPager);
        slidingTabLayout.setVisibility(View.VISIBLE);

        // Set a TabColorizer to customize the indicator and divider colors. Here we just retrieve
        // the tab at the position, and return it's set color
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


        slidingTabLayout.setBackgroundColor(getResources().getColor(R.color.shout_color));

    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code MODIFIED_SHOUT_RESULT with data is forwarded to the sections; other
        // results are ignored.
        if ((resultCode == ShoutDetailActivity.MODIFIED_SHOUT_RESULT) && (data != null)) {
            SampleFragmentPagerAdapter sampleFragmentPagerAdapter = ((SampleFragmentPagerAdapter) mViewPager
                    .getAdapter());
            // Hands the result intent from the detail screen to the adapter, which applies it page
            // by page.
            sampleFragmentPagerAdapter.updateVal(data);
        }


    }

    /**
     * Asks each page that currently exists to reload the images of its shout list.
     */
    public void updateImages() {
        ((SampleFragmentPagerAdapter) mViewPager
                .getAdapter()).updateImages();
    }

    /**
     * Pager adapter that shows one {@link ShoutSectionView} per tab. The tab titles come from
     * {@link #getPageTitle(int)} and are displayed in the {@link SlidingTabLayout}.
     */
    class SampleFragmentPagerAdapter extends PagerAdapter {

        private List<ShoutResponse> shouts;
        private Location location;
        /**
         * Page views by position, filled in instantiateItem and emptied in destroyItem;
         * updateImages and updateVal reach the pages only through it.
         */
        private Map<Integer, View> viewMap;

        public List<ShoutResponse> getShouts() {
            return shouts;
        }


        public SampleFragmentPagerAdapter(List<ShoutResponse> shouts, Location loc) {
            super();
            this.shouts = shouts;
            this.location = loc;
            this.viewMap = new HashMap<Integer, View>();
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
        public Object instantiateItem(final ViewGroup container, int position) {
            // Each page receives the same list references and location, differing only in
            // position.
            final View v = new ShoutSectionView(TopShoutActivity.this, shouts, oldShouts, position,
                    location);
            container.addView(v, 0);
            viewMap.put(position, v);
            return v;
        }


        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page view itself as the key object, so an identity
            // comparison is enough.
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            // Dropping the entry stops the map from holding views that have been removed from the
            // pager.
            viewMap.remove(position);
        }


        public void updateImages() {
            // Pages that are not currently created have no entry and are skipped.
            for (int i = 0; i < getCount(); i++) {
                ShoutSectionView sectionView = (ShoutSectionView) viewMap.get(i);
                if (sectionView != null) {
                    ListView list = (ListView) sectionView
                            .findViewById(R.id.shoutList);
                    sectionView.loadImagesDelayed(list);
                }

            }
        }

        /**
         * Walks the pages in position order. The first page found handles the intent as received,
         * and later pages get a copy whose index is -1, unless the index was 4, in which case the
         * same intent goes to every page.
         */
        public void updateVal(Intent data) {
            for (int i = 0; i < viewMap.size(); i++) {
                ShoutSectionView sectionView = (ShoutSectionView) viewMap.get(i);
                if (sectionView != null) {
                    sectionView.updateShout(data);
                    // The pages share the shout objects: a vote or edit is applied once and the
                    // other pages only redraw (no index matches -1); a delete leaves every page.
                    if (data.getIntExtra("index", 0) != 4)
                        data = new Intent(data).putExtra("index", -1);
                }
            }
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow just closes this screen.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        // The helper is told before super.onStart here, and before super.onStop in onStop.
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
        // Logs when the activity object is garbage-collected.
        Utils.Log("##topShoutActivity finalize");
    }


}
