/*
 * Shows one tab of shouts in a ListView. The section number picks the order: 0 sorts by time, 1 by
 * distance, 2 by ok votes plus message count, and any other value keeps only the stored user's
 * shouts. init inflates the layout and chooses between a spinner, an empty text and the list, then
 * builds a SlidingShoutAdapter and wires the click, long-click and scroll listeners. Reaching the
 * end of the list calls loadShouts, which posts a JSON ShoutRequest through GetShoutsTask; the
 * result comes back to updateList, which merges the new page after the live shouts and sorts
 * again. The fields currentPage, loading and lastPage are shared by these calls and decide whether
 * another page may be requested.
 */
package it.quanoto.app.shout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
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

import com.google.gson.Gson;

import it.quanoto.app.MainActivity;
import it.quanoto.app.R;
import it.quanoto.app.beans.Poll;
import it.quanoto.app.beans.ShoutRequest;
import it.quanoto.app.beans.ShoutResponse;
import it.quanoto.app.imageloader.ImageManager;
import it.quanoto.app.utils.Constants;
import it.quanoto.app.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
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

public class ShoutSectionView extends RelativeLayout {
    /**
     * Sent as the page size of each request; a view whose old and live shouts number fewer than
     * this is treated as already on its last page.
     */
    public static final int PAGE_SIZE = 50;

    /**
     * Live shouts handed in by the host; every ordering below places them ahead of the old,
     * fetched ones.
     */
    private List<ShoutResponse> shouts;
    /**
     * Older shouts, either copied from the constructor argument or replaced wholesale by
     * handleOldShouts.
     */
    private List<ShoutResponse> oldshouts;
    /**
     * Used as the distance origin, for the request coordinates and for the detail screen's extras;
     * while it is null, loadShouts sends nothing.
     */
    private Location location;
    private int section;
    /**
     * Only one of the two references is set, depending on the host activity type. Holding them
     * weakly means this view does not keep a finished activity in memory.
     */
    private WeakReference<MainActivity> weak;
    private WeakReference<TopShoutActivity> weakTop;
    /**
     * When true, no further page is requested on scroll.
     */
    private boolean lastPage;
    /**
     * Page number sent with the next request; updateList increments it after every result, even an
     * empty one.
     */
    private int currentPage;
    /**
     * True while a GetShoutsTask is outstanding, so scroll events don't start a second request.
     */
    private boolean loading;

    /**
     * Layout constructors leave the shout lists null and section at 0, so init shows only the
     * spinner and no host activity is known.
     */
    public ShoutSectionView(Context context) {
        super(context);
        init();
    }

    public ShoutSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShoutSectionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The view is built on the application context, not on the activity. Any activity that is not
     * a MainActivity must be a TopShoutActivity, or the cast throws. init runs last because it
     * reads every field assigned above.
     */
    public ShoutSectionView(Activity act, List<ShoutResponse> list, List<ShoutResponse> oldshouts, int section, Location location) {
        super(act.getApplicationContext());
        this.shouts = list;
        if (oldshouts != null) {
            this.oldshouts = new ArrayList<ShoutResponse>(oldshouts);
        }
        this.section = section;
        this.location = location;

        if (act instanceof MainActivity) {
            this.weak = new WeakReference<MainActivity>((MainActivity) act);
        } else {
            this.weakTop = new WeakReference<TopShoutActivity>((TopShoutActivity) act);
        }

        init();
    }

    private void init() {
        lastPage = false;
        // Old shouts count as page 1, so paging resumes at page 2. Without them, paging starts at
        // 1, and the scroll listener's currentPage > 1 check keeps scrolling from loading until an
        // updateList call has raised it to 2.
        currentPage = (oldshouts == null) ? 1 : 2;
        loading = false;

        View.inflate(getContext(), R.layout.simple_list, this);
        final ListView lv = (ListView) findViewById(R.id.shoutList);
        ColorDrawable drawable = new ColorDrawable(android.graphics.Color.TRANSPARENT);
        lv.setDivider(drawable);
        final TextView tv = (TextView) findViewById(R.id.emptyList);
        final ProgressBar bar = (ProgressBar) findViewById(R.id.progress);
        // The three display states are: both lists null means data is still awaited, so the
        // spinner shows; both lists empty shows the empty text; anything else shows the list.
        int count = ((shouts == null) ? 0 : shouts.size()) + ((oldshouts == null) ? 0 : oldshouts.size());
        if ((shouts == null) && (oldshouts == null)) {
            lv.setVisibility(View.GONE);
            tv.setVisibility(View.GONE);
            bar.setVisibility(View.VISIBLE);
        } else if (count == 0) {
            lv.setVisibility(View.GONE);
            tv.setVisibility(View.VISIBLE);
            bar.setVisibility(View.GONE);
        } else {
            int shoutCount = (shouts == null) ? 0 : shouts.size();
            // For example, 10 live plus 30 old shouts give 40, which is below 50, so scrolling to
            // the end won't request more. With no old list given, lastPage stays false.
            if ((oldshouts != null) && (oldshouts.size() + shoutCount < PAGE_SIZE)) {
                lastPage = true;
            }
            lv.setVisibility(View.VISIBLE);
            tv.setVisibility(View.GONE);
            bar.setVisibility(View.GONE);
            List<ShoutResponse> listShouts;
            // With only old shouts given, there are no live ones to list.
            List<ShoutResponse> live = (shouts == null) ? new ArrayList<ShoutResponse>() : shouts;
            // Each section sorts the live and old lists separately and appends the old ones after
            // the live ones. updateList depends on this layout when it slices the first
            // shouts.size() items off the adapter.
            if (section == 1) {
                listShouts = new ArrayList<ShoutResponse>(live);
                Collections.sort(listShouts, distanceComparator);
                if (oldshouts != null) {
                    // Sorting oldshouts reorders the view's own copy or the list given to
                    // handleOldShouts, not the constructor's argument.
                    Collections.sort(oldshouts, distanceComparator);
                    listShouts.addAll(oldshouts);
                }
            } else if (section == 0) {
                listShouts = new ArrayList<ShoutResponse>(live);
                Collections.sort(listShouts, timeComparator);
                if (oldshouts != null) {
                    Collections.sort(oldshouts, timeComparator);
                    listShouts.addAll(oldshouts);
                }
            } else if (section == 2) {
                listShouts = new ArrayList<ShoutResponse>(live);
                Collections.sort(listShouts, topComparator);
                if (oldshouts != null) {
                    Collections.sort(oldshouts, topComparator);
                    listShouts.addAll(oldshouts);
                }
            } else {
                listShouts = new ArrayList<ShoutResponse>();
                // Sections above 2 keep, in their given order, only shouts whose user id matches
                // the one stored in preferences; old matches follow live ones.
                SharedPreferences prefs = getContext().getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
                String id = prefs.getString("user_id", "");

                for (ShoutResponse sr : live) {
                    if (id.equals(sr.getUserID())) {
                        listShouts.add(sr);
                    }
                }

                if (oldshouts != null) {
                    for (ShoutResponse sr : oldshouts) {
                        if (id.equals(sr.getUserID())) {
                            listShouts.add(sr);
                        }
                    }
                }

                // The filtered list may be empty even though shouts existed, so the empty text
                // replaces the list. The adapter is still attached below.
                if (listShouts.size() == 0) {
                    lv.setVisibility(View.GONE);
                    tv.setVisibility(View.VISIBLE);
                    bar.setVisibility(View.GONE);
                }

            }

            // Whichever host is still held is given to the adapter; this may be null if it has
            // already been collected.
            FragmentActivity activity = (weak == null) ? weakTop.get() : weak.get();

            final SlidingShoutAdapter adapter = new SlidingShoutAdapter(activity, listShouts, location);
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                    // The references are read again at click time, because the host can be gone by
                    // the time the user taps.
                    MainActivity activity = (weak == null) ? null : weak.get();
                    TopShoutActivity topActivity = (weakTop == null) ? null : weakTop.get();
                    if ((activity == null) && (topActivity == null)) {
                        return;
                    }

                    ShoutResponse sr = (ShoutResponse) adapter.getItem(position);

                    // The selection highlight is kept only under MainActivity; the images are
                    // reloaded because the selected row redraws.
                    if (activity != null) {
                        if (adapter.getSelectedPosition() != position) {
                            adapter.setSelectedPosition(position, true);
                            adapter.notifyDataSetChanged();
                            loadImagesDelayed(lv);
                        }
                    }

                    if (activity != null) {
                        // Live shouts are opened by id, while other shouts are passed as the whole
                        // object for MainActivity to build.
                        if (sr.isAlive()) {
                            activity.goToShout(sr.get_id());
                        } else {
                            activity.createAndGoToShout(sr);
                        }
                    } else {
                        openShoutDetail(topActivity, sr);
                    }
                }
            });

            lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                // The long press repeats the tap's navigation without changing the selection.
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                    // Long press acts only inside MainActivity, where it consumes the event so the
                    // release does not also tap the row; elsewhere returning false leaves it
                    // unconsumed.
                    MainActivity activity = (weak == null) ? null : weak.get();
                    if (activity == null) {
                        return false;
                    }
                    ShoutResponse sr = (ShoutResponse) adapter.getItem(position);
                    if (sr.isAlive()) {
                        activity.goToShout(sr.get_id());
                    } else {
                        activity.createAndGoToShout(sr);
                    }

                    return true;
                }
            });

            // Avatar and photo loading waits until the rows have been laid out.
            loadImagesDelayed(lv);
        }

        // The scroll listener is attached in every display state, including the spinner.
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Images are requested only when scrolling stops, not for rows that fly past.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    loadFriendImages(lv);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last row is visible. For example, a first visible index of 40
                // plus 10 visible rows equals a total of 50, so a load starts unless one is
                // running or the last page was reached.
                if (((firstVisibleItem + visibleItemCount) == totalItemCount) && !lastPage && !loading && (currentPage > 1)) {
                    loadShouts();
                }
            }
        });
    }

    /**
     * The detail screen gets a one-item list under "shout_list_extra", and coordinates only when a
     * location is known; the result arrives at the TopShoutActivity under request code 0.
     */
    private void openShoutDetail(TopShoutActivity topActivity, ShoutResponse sr) {
        List<ShoutResponse> list = new ArrayList<ShoutResponse>();
        list.add(sr);
        Intent intent = new Intent(topActivity, ShoutDetailActivity.class);
        intent.putExtra("shout_list_extra", (Serializable) list);
        if (location != null) {
            intent.putExtra("lat", location.getLatitude());
            intent.putExtra("lon", location.getLongitude());
        }
        topActivity.startActivityForResult(intent, 0);
    }

    /**
     * The Handler binds to the calling thread's looper. The 500 ms delay gives the ListView time
     * to lay out its rows, because loadFriendImages only walks the child views that exist when it
     * runs.
     */
    public void loadImagesDelayed(final ListView listView) {
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadFriendImages(listView);
            }
        }, 500);
    }

    /**
     * Only the child views currently attached to the list are visited, so off-screen rows get
     * images when they scroll into view and the list goes idle.
     */
    public void loadFriendImages(final ListView listView) {
        ImageManager man = ImageManager.getInstance(getContext());
        for (int j = 0; j < listView.getChildCount(); j++) {
            View view = listView.getChildAt(j);
            final ImageView image = (ImageView) view.findViewById(R.id.shoutUserImage);
            if (image != null) {
                SlidingShoutAdapter.ImageTag tag = (SlidingShoutAdapter.ImageTag) image.getTag();
                // to_download is cleared as soon as the request is made, so later idle-scroll
                // passes don't fetch the same avatar again. The photo below has no such flag and
                // is requested on every pass.
                if ((tag != null) && tag.to_download) {
                    man.getBitmap(tag.url, true, new ImageManager.ImageListener() {
                        @Override
                        public void onSuccess(Bitmap bitmap) {
                            // The avatar is drawn round at 32 dp with a 1 dp stroke; at density 2
                            // that is 64 px with a 2 px stroke.
                            int imageW = (int) (32 * getResources().getDisplayMetrics().density);
                            int strokeW = (int) (1 * getResources().getDisplayMetrics().density);
                            image.setImageBitmap(Utils.getRoundedBitmap(bitmap, imageW, strokeW));
                        }

                        @Override
                        public void onError() {
                        }
                    });
                    tag.to_download = false;
                }
            }
            final ImageView shoutFoto = (ImageView) view.findViewById(R.id.shoutFoto);
            if (shoutFoto.getTag() != null) {
                man.getBitmap((String) shoutFoto.getTag(), false, new ImageManager.ImageListener() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        // The target width is half the screen minus 8 dp, and the floor is 96 dp.
                        // For example, a 1080 px screen at density 3 gives 540 - 24 = 516 px and a
                        // floor of 288 px.
                        int optW = (getResources().getDisplayMetrics().widthPixels / 2) - (int) (8 * getResources().getDisplayMetrics().density);
                        int minW = (int) (96 * getResources().getDisplayMetrics().density);
                        Bitmap newImage = Utils.resizeBitmap(bitmap, optW, minW, null);
                        shoutFoto.setImageBitmap(newImage);
                    }

                    @Override
                    public void onError() {
                        shoutFoto.setImageResource(R.drawable.foto_placeholder);
                    }
                });
            }
        }
    }

    /**
     * Builds the request from the current location, the stored user id, Constants.SHOUT_DISTANCE
     * and the current page. The loading flag blocks further calls until updateList resets it.
     */
    public void loadShouts() {
        if (!loading && (location != null)) {
            loading = true;
            Utils.Log("###loadShouts: section = " + section + " page = " + currentPage);
            SharedPreferences prefs = getContext().getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
            Gson gson = new Gson();
            ShoutRequest object = new ShoutRequest();
            object.setLat(location.getLatitude());
            object.setLng(location.getLongitude());
            object.setUserID(prefs.getString("user_id", ""));
            object.setDistance(Constants.SHOUT_DISTANCE);
            object.setPage(currentPage);
            object.setPageSize(PAGE_SIZE);

            try {
                String body = gson.toJson(object);

                GetShoutsTask task = new GetShoutsTask(this);

                // Above API 10, the task runs on the thread pool so it doesn't queue behind other
                // AsyncTasks on the serial executor.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, body);
                else
                    task.execute(body);
            } catch (Exception e) {
                e.printStackTrace();
                // If the request can't be built or started, loading is cleared so a later scroll
                // can retry, and currentPage is stepped back.
                loading = false;
                currentPage--;
            }
        }
    }

    /**
     * Rebuilds the adapter contents as all shouts that are not live, merged with addList and
     * sorted again, then puts the live shouts back in front. It runs on the main thread from
     * GetShoutsTask or handleOldShouts.
     */
    public void updateList(List<ShoutResponse> addList) {
        //update the list with the shouts that arrived in addition to those it holds
        loading = false;
        currentPage++;
        if ((addList.size() == 0)) {
            lastPage = true;
            // A view still waiting for its first shouts shows the empty text instead of the
            // spinner.
            if (findViewById(R.id.progress).getVisibility() == View.VISIBLE) {
                findViewById(R.id.progress).setVisibility(View.GONE);
                findViewById(R.id.emptyList).setVisibility(View.VISIBLE);
            }
        } else {
            // currentPage has already been incremented here. Page 2 moving to 3 with 30 results
            // sets lastPage; page 1 moving to 2 with a short result does not.
            if (addList.size() < PAGE_SIZE && currentPage > 2) {
                lastPage = true;
            }
            Activity activity = null;
            if (weak != null) {
                activity = weak.get();
            } else {
                if (weakTop != null) {
                    activity = weakTop.get();
                }
            }
            // If the host activity is gone, only the paging counters change and the list is left
            // alone.
            if (activity != null) {
                final ListView lv = (ListView) findViewById(R.id.shoutList);
                final TextView tv = (TextView) findViewById(R.id.emptyList);
                final ProgressBar bar = (ProgressBar) findViewById(R.id.progress);
                if (lv != null) {
                    lv.setVisibility(View.VISIBLE);
                    tv.setVisibility(View.GONE);
                    bar.setVisibility(View.GONE);
                    SharedPreferences prefs = getContext().getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
                    String id = prefs.getString("user_id", "");
                    SlidingShoutAdapter adapter = (SlidingShoutAdapter) lv.getAdapter();
                    int count = (shouts == null) ? 0 : shouts.size();
                    List<ShoutResponse> okList = new ArrayList<ShoutResponse>();
                    List<ShoutResponse> tempList = new ArrayList<ShoutResponse>();
                    // With no adapter, or an empty one, the new page becomes the whole list.
                    if ((adapter == null) || (adapter.getCount() == 0)) {
                        okList = new ArrayList<ShoutResponse>(addList);
                    } else {
                        List<ShoutResponse> list1 = adapter.getItems();
                        if (section >= 3 && shouts != null) {
                            for (int i = 0; i < shouts.size(); i++) {
                                ShoutResponse sr = shouts.get(i);
                                if (sr.getUserID().equals(id)) {
                                    tempList.add(sr);
                                }
                            }
                            // For user-only sections, the adapter begins with the user's live
                            // shouts, so that many items are skipped. For example, 12 items and 3
                            // live shouts of which 2 are the user's keep items 2 to 11.
                            okList = new ArrayList<ShoutResponse>(list1.subList(tempList.size(), list1.size()));
                        } else {
                            // The first shouts.size() items are the live ones placed first by
                            // init. For example, 60 items and 5 live shouts leave 55 older items,
                            // to which the new page is appended.
                            okList = new ArrayList<ShoutResponse>(list1.subList(count, list1.size()));
                        }
                        okList.addAll(addList);
                    }
                    if (section == 1) {
                        if (location == null) {
                            // With no location, the placeholder Location has latitude and
                            // longitude 0, so distances are measured from that point.
                            location = new Location("");
                        }
                        Collections.sort(okList, distanceComparator);
                    } else if (section == 0) {
                        Collections.sort(okList, timeComparator);
                    } else if (section == 2) {
                        //TOP SHOUT
                        Collections.sort(okList, topComparator);
                    } else {
                        // Shouts from other users are removed, and i is stepped back so the
                        // element that shifts into slot i is not skipped.
                        for (int i = 0; i < okList.size(); i++) {
                            ShoutResponse sr = okList.get(i);
                            if (!sr.getUserID().equals(id)) {
                                okList.remove(i);
                                i--;
                            }
                        }
                    }

                    // This path creates the adapter and wires only item clicks; the long-click
                    // listener from init is not added here.
                    if (adapter == null) {
                        final SlidingShoutAdapter newAdapter = new SlidingShoutAdapter(activity, okList, location);
                        lv.setAdapter(newAdapter);
                        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                                MainActivity activity = (weak == null) ? null : weak.get();
                                TopShoutActivity topActivity = (weakTop == null) ? null : weakTop.get();
                                if ((activity == null) && (topActivity == null)) {
                                    return;
                                }

                                if (newAdapter.getSelectedPosition() != position) {
                                    newAdapter.setSelectedPosition(position, true);
                                    newAdapter.notifyDataSetChanged();
                                    loadImagesDelayed(lv);
                                }

                                if (activity != null) {
                                    ShoutResponse sr = (ShoutResponse) newAdapter.getItem(position);
                                    if (sr.isAlive()) {
                                        activity.goToShout(sr.get_id());
                                    } else {
                                        activity.createAndGoToShout(sr);
                                    }
                                } else {
                                    openShoutDetail(topActivity, (ShoutResponse) newAdapter.getItem(position));
                                }

                            }
                        });
                    } else {
                        // The live shouts go back in front: all of them for sorted sections, or
                        // only the user's own for user-only sections.
                        if (section < 3) {
                            if (shouts != null)
                                okList.addAll(0, shouts);
                        } else {
                            if (shouts != null) {
                                okList.addAll(0, tempList);
                            }
                        }
                        adapter.updateList(okList);
                    }

                    loadImagesDelayed(lv);
                }
            }
        }
    }

    /**
     * The given list becomes the old shouts and is merged like a fetched page, so currentPage and
     * lastPage also advance.
     */
    public void handleOldShouts(List<ShoutResponse> oldShouts) {
        oldshouts = oldShouts;
        updateList(oldShouts);
    }

    /**
     * Applies a change reported by a detail screen to the matching shout. Index 0, 1 and 2 add one
     * to the ok, ko or bah count; 3 sets the description from "descr"; 4 removes the shout. A
     * missing id is replaced with the empty string.
     */
    public void updateShout(Intent data) {
        int index = data.getIntExtra("index", 0);
        String id = data.getStringExtra("id");
        if (id == null) {
            id = "";
        }

        ListView lv = (ListView) findViewById(R.id.shoutList);
        SlidingShoutAdapter adapter = (SlidingShoutAdapter) lv.getAdapter();
        List<ShoutResponse> list = adapter.getItems();

        ShoutResponse deletingShout = null;
        for (ShoutResponse sr : list) {
            if (sr.get_id().equals(id)) {
                Poll p = sr.getPoll();
                if (index == 0) {
                    p.setOk(p.getOk() + 1);
                } else if (index == 1) {
                    p.setKo(p.getKo() + 1);
                } else if (index == 2) {
                    p.setBah(p.getBah() + 1);
                } else if (index == 3) {
                    String s = data.getStringExtra("descr");
                    sr.setDescription(s);
                } else if (index == 4) {
                    deletingShout = sr;
                }
                adapter.notifyDataSetChanged();
                loadImagesDelayed(lv);
                break;
            }
        }

        // Removal waits until after the loop, because removing from the list while the for-each
        // iterates over it would throw ConcurrentModificationException.
        if (deletingShout != null) {
            list.remove(deletingShout);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sorts nearer shouts first, measured in metres from the view's current location, so this
     * comparator is an instance field rather than a static one. With no location every pair
     * compares equal, and the stable sort keeps the input order. The difference is truncated to an
     * int, so 120.7 m against 120.2 m gives 0.
     */
    public Comparator<ShoutResponse> distanceComparator = new Comparator<ShoutResponse>() {
        @Override
        public int compare(ShoutResponse lhs, ShoutResponse rhs) {
            if (location == null) {
                return 0;
            } else {
                Location lloc = new Location("test");
                lloc.setLatitude(lhs.getLoc().getLat());
                lloc.setLongitude(lhs.getLoc().getLng());
                float ldist = location.distanceTo(lloc);
                Location rloc = new Location("test");
                rloc.setLatitude(rhs.getLoc().getLat());
                rloc.setLongitude(rhs.getLoc().getLng());
                float rdist = location.distanceTo(rloc);
                return (int) (ldist - rdist);
            }
        }
    };

    /**
     * Sorts newest first, comparing timestamps in whole seconds. For example, a lhs at 10:00:00
     * and a rhs at 10:00:05 give 5, so lhs sorts after rhs. A timestamp that can't be parsed makes
     * the pair compare equal.
     */
    public static Comparator<ShoutResponse> timeComparator = new Comparator<ShoutResponse>() {
        @Override
        public int compare(ShoutResponse lhs, ShoutResponse rhs) {
            String ldateStr = lhs.getDatetime();
            String rdateStr = rhs.getDatetime();

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());

            try {
                long ltime = format.parse(ldateStr).getTime();
                long rtime = format.parse(rdateStr).getTime();
                return (int) ((rtime - ltime) / 1000);
            } catch (ParseException pe) {
                pe.printStackTrace();
                return 0;
            }

        }
    };

    /**
     * Sorts descending by ok votes plus message count. For example, a lhs with 3 + 2 = 5 against a
     * rhs with 4 + 4 = 8 gives 3, so lhs sorts after rhs.
     */
    public static Comparator<ShoutResponse> topComparator = new Comparator<ShoutResponse>() {
        @Override
        public int compare(ShoutResponse lhs, ShoutResponse rhs) {
            return (rhs.getPoll().getOk() + rhs.getNmessages()) - (lhs.getPoll().getOk() + lhs.getNmessages());//new (X.ok + X.nmessages) - (Y.ok + Y.nmessages)
        }
    };

    /**
     * Holds the view weakly so a pending request doesn't keep a detached view alive; the result is
     * dropped if the view has been collected.
     */
    static class GetShoutsTask extends AsyncTask<String, Void, List<ShoutResponse>> {
        private WeakReference<ShoutSectionView> weak;

        public GetShoutsTask(ShoutSectionView frag) {
            weak = new WeakReference<ShoutSectionView>(frag);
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

                int httpResult = urlConnection.getResponseCode();
                if (httpResult == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();

                    Utils.Log("###getShouts2: " + sb.toString());

                    Gson gson = new Gson();
                    ShoutResponse[] shouts = gson.fromJson(sb.toString(), ShoutResponse[].class);
                    List<ShoutResponse> list = new ArrayList<ShoutResponse>();
                    for (ShoutResponse sr : shouts) {
                        // Live shouts in the reply are dropped; the live shouts in this view come
                        // only from the constructor's list.
                        if (!sr.isAlive()) {
                            list.add(sr);
                        }
                    }
                    return list;
                } else {
                    Utils.Log("###getShouts2: " + urlConnection.getResponseMessage());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(List<ShoutResponse> result) {

            // Runs on the main thread. A null result only sets lastPage, so scrolling stops
            // requesting; a non-null result, even an empty one, goes through updateList.
            ShoutSectionView frag = weak.get();

            if ((result != null) && (frag != null)) {
                frag.updateList(result);
            } else {
                if (frag != null) {
                    frag.lastPage = true;
                }
            }
        }
    }
}
