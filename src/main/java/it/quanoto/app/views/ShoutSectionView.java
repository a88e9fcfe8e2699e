/*
 * Shows one section of shouts as a list inside a RelativeLayout. Section 0 sorts by distance from
 * a given location, section 1 puts the newest first, section 2 ranks by ok votes plus messages,
 * and any other index lists only the current user's shouts. The activity constructor receives the
 * current shouts and optional older ones, and init shows a spinner, the empty text or the list,
 * placing current shouts ahead of old ones. Scrolling to the bottom calls loadShouts, which posts
 * a paged JSON request through GetShoutsTask; its result comes back on the UI thread to
 * updateList, which merges pages into the adapter. The fields loading, lastPage and currentPage,
 * shared by these steps, allow one request at a time and stop paging.
 */
package it.quanoto.app.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import it.quanoto.app.MainActivity;
import it.quanoto.app.R;
import it.quanoto.app.beans.Poll;
import it.quanoto.app.beans.ShoutRequest;
import it.quanoto.app.beans.ShoutResponse;
import it.quanoto.app.imageloader.ImageManager;
import it.quanoto.app.shout.SlidingShoutAdapter;
import it.quanoto.app.shout.TopShoutActivity;
import it.quanoto.app.utils.Constants;
import it.quanoto.app.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Only the Activity constructor sets up the activity links, the lists and the location that
 * sorting, clicks and requests depend on.
 */
public class ShoutSectionView extends RelativeLayout {

    /**
     * Sent as the page size of every request; a short page or a short initial set marks the last
     * page.
     */
    public static final int PAGE_SIZE = 50;

    /**
     * The activity constructor sets exactly one of these two references, depending on the activity
     * type; the other constructors leave both null.
     */
    private WeakReference<MainActivity> weak;
    private WeakReference<TopShoutActivity> weakTop;
    /**
     * Current shouts, always shown at the head of the list ahead of the older ones.
     */
    private List<ShoutResponse> shouts;
    /**
     * Older shouts, listed after the current ones; in init a null value means no page has been
     * loaded yet.
     */
    private List<ShoutResponse> oldshouts;
    /**
     * True while a request is in flight; loadShouts refuses to start a second one.
     */
    private boolean loading;
    /**
     * Once true, scrolling to the bottom no longer asks for more shouts.
     */
    private boolean lastPage;
    /**
     * The next page number to request; updateList raises it after each result.
     */
    private int currentPage;
    /**
     * Origin for distance sorting and for requests; loadShouts does nothing while it is null.
     */
    private Location location;
    private int section;

    /**
     * Orders newer shouts first by returning the gap in whole seconds from lhs to rhs.
     */
    public static Comparator<ShoutResponse> timeComparator =  new Comparator<ShoutResponse>() {

        @Override
        public int compare(ShoutResponse lhs, ShoutResponse rhs) {

            String ldateStr = lhs.getDatetime();
            String rdateStr = rhs.getDatetime();

            // The Z is matched as a literal, so both dates are read in the same zone and their
            // difference is unaffected.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());

            int sec = 0;

            try {
                long ldate = sdf.parse(ldateStr).getTime();
                long rdate = sdf.parse(rdateStr).getTime();
                // Example: lhs at 10:00:00 and rhs at 10:00:05 give 5, so lhs sorts after rhs;
                // gaps under one second give 0.
                sec = (int) ((rdate - ldate) / 1000);
            } catch (ParseException pe) {
                // A date that fails to parse leaves sec at 0, so the pair counts as equal.
                pe.printStackTrace();
            }

            return sec;
        }
    };

    /**
     * Ranks by ok votes plus message count, highest first; each shout needs a non-null poll.
     */
    public static Comparator<ShoutResponse> topComparator = new Comparator<ShoutResponse>() {

        @Override
        public int compare(ShoutResponse lhs, ShoutResponse rhs) {

            int oklhs = lhs.getPoll().getOk();
            int nmslhs = lhs.getNmessages();
            int oklhs2 = oklhs + nmslhs;

            int okrhs = rhs.getPoll().getOk();
            int nmsrhs = rhs.getNmessages();
            int okrhs2 = okrhs + nmsrhs;

            // Example: lhs with 3 ok and 2 messages scores 5, rhs with 1 and 1 scores 2, so 2 - 5
            // = -3 puts lhs first.
            return (okrhs2 - oklhs2);
        }
    };

    /**
     * An instance field because it measures from the view's location, which must be non-null when
     * sorting; the nearest shout comes first.
     */
    public Comparator<ShoutResponse> distanceComparator = new Comparator<ShoutResponse>() {

        @Override
        public int compare(ShoutResponse lhs, ShoutResponse rhs) {

            Location lloc = new Location("test");
            lloc.setLatitude(lhs.getLoc().getLat());
            lloc.setLongitude(lhs.getLoc().getLng());

            float ldist = location.distanceTo(lloc);

            Location rloc = new Location("test");
            rloc.setLatitude(rhs.getLoc().getLat());
            rloc.setLongitude(rhs.getLoc().getLng());

            float rdist = location.distanceTo(rloc);

            // distanceTo gives meters, and the cast truncates, so shouts less than a meter apart
            // compare as equal.
            return (int)(ldist - rdist);
        }
    };

    public ShoutSectionView(Activity activity, List<ShoutResponse> sr, List<ShoutResponse> osr, int sectionIndex, Location loc) {
        // The view is built on the application context, not on the activity, which is kept only
        // through a weak reference.
        super(activity.getApplicationContext());

        shouts = sr;
        // Copied because init sorts oldshouts in place, which would otherwise reorder the caller's
        // list.
        oldshouts  = (osr == null) ? null : new ArrayList<>(osr);
        section = sectionIndex;
        location = loc;
        
        // Any activity that is not a MainActivity is cast to TopShoutActivity, so other activity
        // types throw ClassCastException.
        if (activity instanceof MainActivity)
        	weak = new WeakReference<MainActivity>((MainActivity)activity);
        else
        	weakTop = new WeakReference<TopShoutActivity>((TopShoutActivity)activity);
        
        init();
    }

    /**
     * These constructors leave both lists null, so init shows only the progress bar until
     * updateList receives shouts.
     */
    public ShoutSectionView(Context context) {
        super(context);

        init();
    }

    public ShoutSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public ShoutSectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        lastPage = false;
        // With old shouts already given, page 1 counts as loaded, so the next request asks for
        // page 2.
        currentPage = (oldshouts == null) ? 1 : 2;
        loading = false;

        inflate(getContext(), R.layout.simple_list, this);

        final ListView lv = (ListView) findViewById(R.id.shoutList);
        lv.setDivider(new ColorDrawable(Color.TRANSPARENT));

        TextView tv = (TextView) findViewById(R.id.emptyList);

        ProgressBar bar = (ProgressBar) findViewById(R.id.progress);

        // Counts current plus old shouts, treating a null list as empty, to tell "nothing yet"
        // apart from "nothing found".
        final int count = ((shouts == null) ? 0 : shouts.size()) + ((oldshouts == null) ? 0 : oldshouts.size());

        // Both lists null means nothing has arrived yet, so only the spinner shows.
        if (shouts == null && oldshouts == null) {
            lv.setVisibility(View.GONE);
            tv.setVisibility(View.GONE);
            bar.setVisibility(View.VISIBLE);
        }
        else if (count == 0) {
            lv.setVisibility(View.GONE);
            tv.setVisibility(View.VISIBLE);
            bar.setVisibility(View.GONE);
        }
        else {
            final int csize = (shouts == null) ? 0 : shouts.size();

            // Example: 30 old plus 10 current is 40, under 50, so no more pages are requested.
            if (oldshouts != null && (oldshouts.size() + csize) < PAGE_SIZE)
                lastPage = true;

            lv.setVisibility(View.VISIBLE);
            tv.setVisibility(View.GONE);
            bar.setVisibility(View.GONE);

            List<ShoutResponse> listShouts;
            // With only old shouts given, there are no current ones to list.
            List<ShoutResponse> current = (shouts == null) ? new ArrayList<ShoutResponse>() : shouts;

            if (section == 0) {
                listShouts = new ArrayList<>(current);
                // Current shouts are sorted as a copy; old ones are sorted separately and
                // appended, so current shouts stay at the head.
                Collections.sort(listShouts, distanceComparator);

                if (oldshouts != null) {
                    Collections.sort(oldshouts, distanceComparator);
                    listShouts.addAll(oldshouts);
                }
            }
            else if (section == 1) {
                listShouts = new ArrayList<>(current);
                Collections.sort(listShouts, timeComparator);

                if (oldshouts != null) {
                    Collections.sort(oldshouts, timeComparator);
                    listShouts.addAll(oldshouts);
                }
            }
            else if (section == 2) {
                listShouts = new ArrayList<>(current);
                Collections.sort(listShouts, topComparator);

                if (oldshouts != null) {
                    Collections.sort(oldshouts, topComparator);
                    listShouts.addAll(oldshouts);
                }
            }
            else {
                // Only the current user's own shouts
                listShouts = new ArrayList<>();

                // The stored user id decides ownership; a missing id is an empty string and
                // matches only shouts with an empty user id.
                SharedPreferences prefs = getContext().getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
                String id = prefs.getString("user_id", "");

                for (ShoutResponse shout : current) {
                    if (id.equals(shout.getUserID()))
                        listShouts.add(shout);
                }

                if (oldshouts != null) {
                    for (ShoutResponse shout : oldshouts) {
                        if (id.equals(shout.getUserID()))
                            listShouts.add(shout);
                    }
                }

                // Even when no shout matches, the adapter is still attached below so updateList
                // can add rows to it later.
                if (listShouts.size() == 0) {
                    lv.setVisibility(View.GONE);
                    tv.setVisibility(View.VISIBLE);
                    bar.setVisibility(View.GONE);
                }
            }

            // On this branch shouts is non-null, which only the activity constructor provides, so
            // one of the two references exists.
            Activity activity2 = (weak == null) ? weakTop.get() : weak.get();
            final SlidingShoutAdapter adapter = new SlidingShoutAdapter(activity2, listShouts, location);
            lv.setAdapter(adapter);
            // A tap selects the row and, in MainActivity only, opens the shout; TopShoutActivity
            // only gets the selection.
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    MainActivity mainActivity = (weak == null) ? null : weak.get();
                    TopShoutActivity topActivity = (weakTop == null) ? null : weakTop.get();

                    if (mainActivity != null || topActivity != null) {
                        // Rebinding is done only when the selection changes, and the images are
                        // reloaded because the rows are redrawn.
                        if (adapter.getSelectedPosition() != position) {
                            adapter.setSelectedPosition(position, true);
                            adapter.notifyDataSetChanged();
                            loadImagesDelayed(lv);
                        }

                        if (mainActivity != null) {
                            ShoutResponse sr = (ShoutResponse) adapter.getItem(position);

                            // A live shout is opened by id; one that is no longer alive is passed
                            // whole to createAndGoToShout.
                            if (sr.isAlive())
                                mainActivity.goToShout(sr.get_id());
                            else
                                mainActivity.createAndGoToShout(sr);
                        }
                    }
                }
            });

            loadImagesDelayed(lv);
        }

        // Attached in every state, including the spinner state, so paging and image loading work
        // once rows appear.
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
                    loadFriendImages(lv);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last row is visible; currentPage > 1 keeps a view without old
                // shouts from paging until a first result raises the page.
                if ((firstVisibleItem + visibleItemCount) == totalItemCount && !lastPage && !loading && currentPage > 1)
                    loadShouts();
            }
        });
    }

    public void loadImagesDelayed(final ListView lv) {
        // The Handler posts to the calling thread's looper, and the half-second delay gives the
        // list time to lay out rows after adapter changes before they are scanned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadFriendImages(lv);
            }
        }, 500);
    }

    /**
     * Scans only the rows that currently exist as child views, starting image downloads for each
     * user picture and shout photo that has a tag.
     */
    public void loadFriendImages(ListView lv) {
        final ImageManager man = ImageManager.getInstance(getContext());

        for (int j = 0; j < lv.getChildCount(); j++) {

            View v = lv.getChildAt(j);

            ImageView iv = (ImageView) v.findViewById(R.id.shoutUserImage);

            if (iv != null) {
                final ImageView iv2 = iv;
                SlidingShoutAdapter.ImageTag tag = (SlidingShoutAdapter.ImageTag) iv2.getTag();

                // Only tags marked to_download are fetched, and the flag is cleared right after
                // the request, so later scans skip that picture even if the request fails.
                if (tag != null && tag.to_download) {
                    man.getBitmap(tag.url, true, new ImageManager.ImageListener() {
                        @Override
                        public void onSuccess(Bitmap bitmap) {
                            // Example: at density 2.0 the radius is 64 px and the inset 2 px.
                            int r = (int)(32 * getResources().getDisplayMetrics().density);
                            int diff = (int)(1 * getResources().getDisplayMetrics().density);

                            iv2.setImageBitmap(Utils.getRoundedBitmap(bitmap, r, diff));
                        }

                        @Override
                        public void onError() {

                        }
                    });

                    tag.to_download = false;
                }
            }

            iv = (ImageView) v.findViewById(R.id.shoutFoto);

            final ImageView shoutFoto = iv;

            final ImageView placeholder = (ImageView) v.findViewById(R.id.photoPlaceholder);

            // Every row must contain shoutFoto, and its tag holds the photo URL as a String;
            // unlike the user picture, it is requested again on every scan.
            if (shoutFoto.getTag() != null) {
                man.getBitmap((String)shoutFoto.getTag(), false, new ImageManager.ImageListener() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        int diff = (int)(2 * getResources().getDisplayMetrics().density);
                        int h = (int)(96 * getResources().getDisplayMetrics().density);
                        // Example: at density 2.0 on a 1080 px wide screen, w = 540 - 16 = 524, h
                        // = 192 and diff = 4; the thumbnail is then 80 by 80 with a 2 px border.
                        int w = getResources().getDisplayMetrics().widthPixels / 2 - ((int)(8 * getResources().getDisplayMetrics().density));

                        Bitmap newImage = Utils.resizeBitmap(bitmap, w, h, null);
                        shoutFoto.setImageBitmap(Utils.getRectBorderedBitmap(newImage, w, h, diff));

                        w = (int)(40 * getResources().getDisplayMetrics().density);

                        Bitmap newImage2 = Utils.resizeBitmap(bitmap, w, w, null);
                        placeholder.setImageBitmap(Utils.getRectBorderedBitmap(newImage2, w, w, diff / 2));
                    }

                    @Override
                    public void onError() {
                        // On failure both the large photo and the thumbnail fall back to the same
                        // placeholder drawable.
                        shoutFoto.setImageResource(R.drawable.foto_placeholder);
                        placeholder.setImageResource(R.drawable.foto_placeholder);
                    }
                });
            }
        }
    }

    /**
     * Requests page currentPage from the server around the current location; the result arrives
     * later through GetShoutsTask.onPostExecute.
     */
    public void loadShouts() {
        if (loading || location == null) return;
        
        // Set before the task starts, so scroll events during the request do not start another
        // one.
        loading = true;

        Utils.Log("###loadShouts: section = " +  section + " page = " + currentPage);

        SharedPreferences prefs = getContext().getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
        Gson gson = new Gson();

        GetShoutsTask task = null;
        String body;

        ShoutRequest object = new ShoutRequest();
        object.setLat(location.getLatitude());
        object.setLng(location.getLongitude());
        object.setUserID(prefs.getString("user_id", ""));
        object.setDistance(Constants.SHOUT_DISTANCE);
        object.setPage(currentPage);
        object.setPageSize(PAGE_SIZE);

        try {
            body = gson.toJson(object);
            task = new GetShoutsTask(ShoutSectionView.this);

            // From Honeycomb on, execute runs tasks one at a time, so the thread pool is named
            // explicitly to let this request run alongside other tasks.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, body);
            else
                task.execute(body);
        } catch (Exception e) {
            e.printStackTrace();
            loading = false;
            currentPage--;
        }
    }

    /**
     * Merges a page of shouts into the list on the UI thread, keeping current shouts at the head,
     * and decides whether paging is over.
     */
    public void updateList(List<ShoutResponse> addList) {
        loading = false;
        // Raised even for an empty page, so the next request would ask for the following page.
        currentPage++;

        // An empty page ends paging. A view still waiting for its first shouts shows the empty
        // text instead of the spinner.
        if (addList.size() == 0) {
            lastPage = true;
            // Only the initial spinner state switches to the empty text; a list that already shows
            // rows stays as it is.
            if (findViewById(R.id.progress).getVisibility() == View.VISIBLE) {
                findViewById(R.id.progress).setVisibility(View.GONE);
                findViewById(R.id.emptyList).setVisibility(View.VISIBLE);
            }
        }
        else {

            // Example: a page of 20 after page 1 is shorter than 50, so no further page is
            // requested.
            if (addList.size() < PAGE_SIZE && currentPage > 1)
                lastPage = true;

            Activity activity  = null;

            // Without a live activity the new page is dropped, though the paging counters above
            // have still changed.
            if (weak != null)
                activity = weak.get();
            else if (weakTop != null)
                activity = weakTop.get();

            if (activity != null) {
                ListView lv = (ListView) findViewById(R.id.shoutList);
                TextView tv = (TextView) findViewById(R.id.emptyList);
                ProgressBar bar = (ProgressBar) findViewById(R.id.progress);

                if (lv != null) {

                    lv.setVisibility(View.VISIBLE);
                    tv.setVisibility(View.GONE);
                    bar.setVisibility(View.GONE);

                    SharedPreferences prefs = getContext().getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
                    String id = prefs.getString("user_id", "");

                    SlidingShoutAdapter adapter = (SlidingShoutAdapter) lv.getAdapter();

                    List<ShoutResponse> okList;

                    final int csize = (shouts == null) ? 0 : shouts.size();
                    List<ShoutResponse> tempList = new ArrayList<>();

                    // With no rows yet, the page becomes the whole list; otherwise the rows after
                    // the current shouts are kept and the page is appended to them.
                    if (adapter == null || adapter.getCount() <= 0) {
                        okList = new ArrayList<>(addList);
                    }
                    else {
                        // Keep the already loaded older shouts, skipping the current ones at the head of the list
                        final List<ShoutResponse> list = adapter.getItems();

                        // The adapter's list starts with csize current shouts, so skipping them
                        // leaves only older rows to re-sort with the new page.
                        if (section < 3 || shouts == null)
                            okList = new ArrayList<>(list.subList(csize, list.size()));
                        else {
                            // In the own-shouts section only the user's current shouts are at the
                            // head, so they are counted here and skipped instead of csize.
                            for (int i = 0; i < shouts.size(); i++) {
                                ShoutResponse sr = shouts.get(i);
                                if (sr.getUserID().equals(id))
                                    tempList.add(sr);
                            }

                            okList = new ArrayList<>(list.subList(tempList.size(), list.size()));
                        }

                        okList.addAll(addList);
                    }

                    if (section == 0) {
                        // A list built by handleOldShouts may arrive with no location; a blank
                        // Location avoids a null origin during the sort.
                        if (location == null)
                            location = new Location("");

                        Collections.sort(okList, distanceComparator);
                    }
                    else if (section == 1)
                        Collections.sort(okList, timeComparator);
                    else if (section == 2)
                        Collections.sort(okList, topComparator);
                    else {
                        // The loop drops other users' shouts in place, and i is stepped back after
                        // each removal so the element shifted into slot i is still checked.
                        for (int i = 0; i < okList.size(); i++) {
                            ShoutResponse sr = okList.get(i);
                            if (!sr.getUserID().equals(id)) {
                                okList.remove(i);
                                i--;
                            }
                        }
                    }

                    // The spinner state never attached an adapter, so the first page creates one
                    // with the same click behavior as init.
                    if (adapter == null) {
                        final SlidingShoutAdapter adapter2 = new SlidingShoutAdapter(activity, okList, location);
                        lv.setAdapter(adapter2);

                        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                MainActivity mainActivity = (weak == null) ? null : weak.get();
                                TopShoutActivity topActivity = (weakTop == null) ? null : weakTop.get();

                                if (mainActivity != null || topActivity != null) {
                                    if (adapter2.getSelectedPosition() != position) {
                                        adapter2.setSelectedPosition(position, true);
                                        adapter2.notifyDataSetChanged();
                                        loadImagesDelayed(lv);
                                    }

                                    if (mainActivity != null) {
                                        ShoutResponse sr = (ShoutResponse) adapter2.getItem(position);

                                        if (sr.isAlive())
                                            mainActivity.goToShout(sr.get_id());
                                        else
                                            mainActivity.createAndGoToShout(sr);
                                    }
                                }
                            }
                        });
                    } else {
                        // The current shouts, or only the user's own ones in the last section, go
                        // back in front of the sorted older rows before the adapter is updated.
                        if (section < 3) {
                            if (shouts != null)
                                okList.addAll(0, shouts);
                        }
                        else if (shouts != null)
                            okList.addAll(0, tempList);

                        adapter.updateList(okList);
                    }

                    loadImagesDelayed(lv);
                }
            }
        }
    }

    /**
     * Stores the older shouts without copying and shows them through updateList, which also raises
     * currentPage so that scroll paging can start.
     */
    public void handleOldShouts(List<ShoutResponse> oldShouts) {
        oldshouts = oldShouts;
        updateList(oldShouts);
    }

    /**
     * Applies one vote from a result Intent to the matching shout in the list; the list must
     * already have an adapter.
     */
    public void updateShout(Intent data) {
        // Index 0 counts as ok, 1 as ko and any other value as bah; a missing index extra defaults
        // to 0 and so adds an ok vote.
        int index = data.getIntExtra("index", 0);
        String id = data.getStringExtra("id");

        ListView lv = (ListView)findViewById(R.id.shoutList);

        SlidingShoutAdapter adapter = (SlidingShoutAdapter)lv.getAdapter();

        List<ShoutResponse> listShouts = adapter.getItems();

        // Stops at the first shout whose id matches; an unknown id changes nothing.
        for (ShoutResponse sr : listShouts) {
            if (sr.get_id().equals(id)) {

                Poll p = sr.getPoll();

                if (index == 0)
                    p.setOk(p.getOk() + 1);
                else if (index == 1)
                    p.setKo(p.getKo() + 1);
                else
                    p.setBah(p.getBah() + 1);

                adapter.notifyDataSetChanged();

                loadImagesDelayed(lv);

                break;
            }
        }
    }

    /**
     * Static, with a weak reference to the view, so a pending request does not keep the view in
     * memory.
     */
    static class GetShoutsTask extends AsyncTask<String, Void, List<ShoutResponse>> {

        private WeakReference<ShoutSectionView> weak;

        public GetShoutsTask(ShoutSectionView frag) {
            weak = new WeakReference<>(frag);
        }

        @Override
        protected List<ShoutResponse> doInBackground(String... params) {
            HttpURLConnection urlConnection = null;
            String body = params[0];
            StringBuilder sb = new StringBuilder();

            final String sendUrl = Constants.getGET_SHOUTS_NEW_URL();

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

                OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
                out.write(body);
                out.close();

                int HttpResult = urlConnection.getResponseCode();

                if (HttpResult == HttpURLConnection.HTTP_OK) {

                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
                    String line;

                    // Each line is appended with a newline, which does not change the JSON that
                    // Gson parses.
                    while ((line = br.readLine()) != null)
                        sb.append(line + "\n");

                    br.close();

                    Utils.Log("###getShouts2: " + sb.toString());

                    Gson gson = new Gson();

                    String response = sb.toString();
                    ShoutResponse[] shouts = gson.fromJson(response, ShoutResponse[].class);

                    List<ShoutResponse> list = new ArrayList<>();

                    // Keep only the shouts that are no longer alive
                    for (ShoutResponse sr : shouts) {
                        if (!sr.isAlive()) {
                            list.add(sr);
                        }
                    }

                    return list;
                }
                else {
                    Utils.Log("###getShouts2: " + urlConnection.getResponseMessage());
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }

            return null;
        }

        @Override
        protected void onPostExecute(List<ShoutResponse> result) {
            ShoutSectionView frag = weak.get();

            if (result != null && frag != null)
                frag.updateList(result);
            else if (frag != null) {
                // A failed request ends paging for this view, while an empty result reaches
                // updateList, which also ends it.
                frag.lastPage = true;
            }
        }
    }
}
