/*
 * Lets the user pick a home location on a map and switch the stored user id to another user
 * fetched from a server. onCreate wires the controls, restores the saved home from shared
 * preferences into the initial map options, and adds the map fragment. It then sets up the map 800
 * ms later and starts the user request. An address search, started from the search icon's
 * animation or the keyboard's search key, goes through manageSearch to a background task that
 * geocodes the address and moves the pin via updateCamera; dragging the pin also ends in
 * updateCamera, and saving writes the pin position back. Several result codes are set along the
 * way, so the last one set before finishing is the one the caller receives.
 */
package it.quanoto.app.menufragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;

import it.quanoto.app.R;
import it.quanoto.app.beans.Utente;
import it.quanoto.app.utils.Constants;
import it.quanoto.app.utils.LifecycleManager;
import it.quanoto.app.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("InlinedApi")
public class SettingsActivity extends AppCompatActivity implements GoogleMap.OnMarkerDragListener {

    /**
     * Zoom level for the initial camera built in initMap; updateCamera uses its own closer level
     * of 13.
     */
    private final int ZOOM = 7;

    /**
     * Default result code, set in onCreate before any user action; later actions overwrite it with
     * other codes.
     */
    public final static int SETTINGS_RESULT = 290427853;

    /**
     * Null until setupMap finds the fragment's map ready; updateCamera does nothing while it stays
     * null.
     */
    private GoogleMap map;
    /**
     * Built in initMap from the restored home location and used by setupMap to add the draggable
     * pin.
     */
    private MarkerOptions pinMarkerOptions;
    /**
     * The draggable home pin: saveHome reads its position, and updateCamera moves it.
     */
    private Marker pinMarker;
    private SupportMapFragment fragment;


    /**
     * Volley queue created in onCreate and stopped in onDestroy; only getUsers adds a request to
     * it.
     */
    private RequestQueue mQueue;


    /**
     * Shown instead of the map layout when the list button is pressed, and filled by the response
     * handled in getUsers.
     */
    private ListView userList;


    @Override
    @SuppressLint("CommitPrefEdits")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        this.setContentView(R.layout.settings_activity);


        mQueue = Volley.newRequestQueue(this.getApplicationContext());

        // ToolBar setup
        setSupportActionBar((Toolbar) this.findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Every preference key in this class lives in this one private file, so the adapter and
        // the click handlers read what these listeners write.
        final SharedPreferences prefs = getSharedPreferences("shared_preferences", MODE_PRIVATE);

        final View disabledView = findViewById(R.id.disabledView);
        userList = (ListView) this.findViewById(R.id.userList);
        Switch fake = (Switch) this.findViewById(R.id.switchFake);
        boolean fakeEnabled = prefs.getBoolean("fake_enabled", false);
        // disabledView is hidden only while the fake switch is on and visible otherwise, matching
        // what the listener below does on each change.
        if (fakeEnabled) {
            disabledView.setVisibility(View.GONE);
        } else {
            disabledView.setVisibility(View.VISIBLE);
        }
        // Set before the listener is attached, so restoring the stored state does not run the copy
        // of user ids below.
        fake.setChecked(fakeEnabled);

        fake.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                prefs.edit().putBoolean("fake_enabled", isChecked).apply();

                // Turning on saves the current user_id as original_id; turning off copies it back,
                // undoing any user picked from the list in between. With nothing saved, both fall
                // back to an empty string.
                if (isChecked) {
                    final String original = prefs.getString("user_id", "");
                    prefs.edit().putString("original_id", original).apply();
                    disabledView.setVisibility(View.GONE);
                } else {
                    final String original = prefs.getString("original_id", "");
                    prefs.edit().putString("user_id", original).apply();
                    disabledView.setVisibility(View.VISIBLE);

                    // Another result code, also set when a user is picked from the list.
                    setResult(290427855);
                }
            }
        });


        // The two buttons act as a toggle: the pressed one becomes disabled and filled with the
        // theme colour, the other is re-enabled with inverted colours, and only the matching view
        // stays visible.
        final Button mapButton = (Button) this.findViewById(R.id.mapButton);
        final Button listButton = (Button) this.findViewById(R.id.listButton);

        mapButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                mapButton.setEnabled(false);
                mapButton.setTextColor(Color.WHITE);
                mapButton.setBackgroundColor(SettingsActivity.this.getResources().getColor(R.color.main_theme_color));

                listButton.setEnabled(true);
                listButton.setTextColor(SettingsActivity.this.getResources().getColor(R.color.main_theme_color));
                listButton.setBackgroundColor(Color.WHITE);

                findViewById(R.id.mapLayout).setVisibility(View.VISIBLE);
                userList.setVisibility(View.GONE);
            }
        });

        listButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                listButton.setEnabled(false);
                listButton.setTextColor(Color.WHITE);
                listButton.setBackgroundColor(SettingsActivity.this.getResources().getColor(R.color.main_theme_color));

                mapButton.setEnabled(true);
                mapButton.setTextColor(SettingsActivity.this.getResources().getColor(R.color.main_theme_color));
                mapButton.setBackgroundColor(Color.WHITE);

                findViewById(R.id.mapLayout).setVisibility(View.GONE);
                userList.setVisibility(View.VISIBLE);
            }
        });


        // search click
        ImageView search = (ImageView) this.findViewById(R.id.searchBtn);
        // manageSearch runs only when the press animation ends; a cancelled animation starts no
        // search.
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // search animation
                AnimatorSet set = Utils.getCoverAnimation(v);
                set.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator arg0) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animator arg0) {
                        manageSearch();
                    }

                    @Override
                    public void onAnimationCancel(Animator arg0) {

                    }
                });
                // start search animation
                set.start();
            }
        });
        // search done click
        final EditText addressET = (EditText) this.findViewById(R.id.address);
        addressET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Returning false leaves the editor action unconsumed, so default handling still
                // happens after a search is started.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    manageSearch();
                }
                return false;
            }
        });


        Button save = (Button) this.findViewById(R.id.button1);
        // Saving likewise waits for the press animation to end before calling saveHome.
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // save animation
                AnimatorSet set = Utils.getCoverAnimation(v);
                set.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator arg0) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animator arg0) {
                        saveHome();
                    }

                    @Override
                    public void onAnimationCancel(Animator arg0) {

                    }
                });
                // start save animation
                set.start();
            }
        });

        // Keeps the keyboard hidden when the screen opens, even though the address field is
        // present.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);


        // resume pin position
        Location loc = new Location("test");
        // The fallback coordinates apply until saveHome has stored a position; the Location
        // provider name is only a label.
        loc.setLatitude(prefs.getFloat("home_lat", 45.06888F));
        loc.setLongitude(prefs.getFloat("home_lon", 7.693056F));
        this.initMap(loc);

        this.setResult(SETTINGS_RESULT);

        // map setup
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                SettingsActivity.this.setupMap();
            }
            // wait 800 ms
        }, 800);


        getUsers();

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home arrow finishes the activity, so the caller gets whichever result code was set
        // last.
        switch (item.getItemId()) {
            // back arrow in the toolbar
            case android.R.id.home:
                this.finish();
                break;
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * Posts a fixed JSON body to the users URL and, on success, parses the reply with Gson into an
     * Utente array shown in userList.
     */
    private void getUsers() {
        /** send request **/
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Gson gson = new Gson();
                // A null parse result is tolerated, because the adapter reports zero rows for a
                // null array.
                Utente[] list = gson.fromJson(response, Utente[].class);
                UserAdapter adapter = new UserAdapter(list);
                userList.setAdapter(adapter);
                // Picking a row stores that user's id as user_id; notifyDataSetChanged then
                // redraws the rows so that getView greys the newly picked one.
                userList.setOnItemClickListener(new OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        UserAdapter listAdapter = (UserAdapter) parent.getAdapter();
                        Utente user = (Utente) listAdapter.getItem(position);
                        setResult(290427855);
                        SharedPreferences prefs = SettingsActivity.this.getSharedPreferences("shared_preferences", MODE_PRIVATE);
                        prefs.edit().putString("user_id", user.get_id()).apply();
                        listAdapter.notifyDataSetChanged();
                    }
                });

            }
        };
        StringRequest loginRequest = null;
        loginRequest = new StringRequest(Request.Method.POST, Constants.getGET_USERS_URL(), responseListener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.Log("###getUsers error: " + error.toString());
                // A failure only logs and shows a toast; the list stays empty apart from whatever
                // the retry policy attempts.
                Toast.makeText(SettingsActivity.this.getApplicationContext(), "Errore sul recupero degli utenti. Chiudi e riapri", Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                // The body is fixed JSON text encoded as UTF-8; if that encoding were unavailable,
                // an empty body would be sent instead.
                byte[] postData;
                try {
                    final String text = "{\"password\":\"<PASSWORD>\"}";
                    postData = text.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    postData = "".getBytes();
                }
                return postData;
            }

            @Override
            public String getBodyContentType() {
                // Matches the JSON text returned by getBody.
                return "application/json";
            }
        };
        loginRequest.setRetryPolicy(Utils.getDefaultPolicy());
        // Caching is off, so each opening of the screen fetches a fresh list.
        loginRequest.setShouldCache(false);
        mQueue.add(loginRequest);
    }

    private void saveHome() {
        // Before the map is set up there is no pin, and the saved home stays.
        if (pinMarker == null)
            return;
        // Preferences store floats, so the pin's double coordinates lose precision here, and the
        // two keys are written by separate apply calls.
        final SharedPreferences prefs = getSharedPreferences("shared_preferences", MODE_PRIVATE);
        prefs.edit().putFloat("home_lat", (float) pinMarker.getPosition().latitude).apply();
        prefs.edit().putFloat("home_lon", (float) pinMarker.getPosition().longitude).apply();

        // Overrides the earlier result codes, unless a later action sets another one before the
        // activity finishes.
        this.setResult(290427854);
    }

    /**
     * Shown while a search runs; the search task hides it again in onPostExecute, whether or not a
     * place was found.
     */
    public void setProgressVisible(boolean b) {
        if (b)
            findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.progressBar1).setVisibility(View.GONE);
    }


    /**
     * Geocodes an address off the main thread and moves the map to it. The weak reference lets a
     * finished activity be collected, and both steps stop early if it is gone.
     */
    private static class GetLocationFromAddressAsyncTask extends AsyncTask<String, Void, LatLng> {
        private WeakReference<SettingsActivity> weak;

        public GetLocationFromAddressAsyncTask(SettingsActivity act) {
            super();
            weak = new WeakReference<SettingsActivity>(act);
        }


        // Geocodes the given address, falling back to an HTTP lookup
        @Override
        protected LatLng doInBackground(String... params) {
            SettingsActivity act = weak.get();
            if (act == null)
                return null;

            Geocoder coder = new Geocoder(act.getApplicationContext(), Locale.getDefault());

            List<Address> address = null;
            String strAddress = params[0];

            // try with Android tools
            try {
                // Asks the platform geocoder for at most one match; an IOException leaves address
                // null, so the HTTP lookup is tried instead.
                address = coder.getFromLocationName(strAddress, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (address != null && (address.size() > 0)) {
                Address location = address.get(0);
                return new LatLng(location.getLatitude(), location.getLongitude());
            } else { // if Android tools fail -> use HTTP request
                // Spaces are escaped before the HTTP lookup, e.g. "Main Street 1" becomes
                // "Main%20Street%201".
                strAddress = strAddress.replace(" ", "%20");
                JSONArray tmp;
                try {
                    tmp = Utils.getAddressFromStringHTTPRequest(strAddress);
                    if (tmp != null) {
                        // Takes geometry.location of the first result; an empty array or a missing
                        // field throws, and the catch turns that into null.
                        JSONObject geom = tmp.getJSONObject(0).getJSONObject("geometry");
                        JSONObject loc = geom.getJSONObject("location");
                        return new LatLng(loc.getDouble("lat"), loc.getDouble("lng"));
                    } else
                        return null;

                } catch (Exception e1) {
                    e1.printStackTrace();
                    return null;
                }
            }
        }

        @Override
        protected void onPostExecute(LatLng p) {
            SettingsActivity act = weak.get();
            if (act == null)
                return;

            // A null result shows the search_failed toast; in either case the progress bar is
            // hidden afterwards.
            if (p != null) {
                act.updateCamera(p);
            } else {
                Toast.makeText(act.getApplicationContext(), R.string.search_failed, Toast.LENGTH_LONG).show();
            }
            act.setProgressVisible(false);
        }

    }


    /**
     * Builds map options centred on location at ZOOM with no tilt or bearing, prepares the pin
     * options, and swaps a new SupportMapFragment into R.id.map_fragment. commitAllowingStateLoss
     * lets the commit go through even after state has been saved. An exception before the fragment
     * is created leaves it null, so setupMap then does nothing.
     */
    private void initMap(Location location) {

        try {
            MapsInitializer.initialize(this);
            // specify map characteristics
            GoogleMapOptions options = new GoogleMapOptions();
            // With a null location, neither the camera nor the pin options are set.
            if (location != null) {
                double lat = location.getLatitude();
                double lng = location.getLongitude();

                // specify initial camera position
                LatLng pos = new LatLng(lat, lng);
                CameraPosition camera = new CameraPosition(pos, ZOOM, 0, 0);

                // pre-generate pin marker options
                pinMarkerOptions = new MarkerOptions();
                options.camera(camera);
                pinMarkerOptions.position(pos);
                pinMarkerOptions.draggable(true);
                pinMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.home_icn));
            }
            int mapType = GoogleMap.MAP_TYPE_NORMAL;
            options.compassEnabled(true).rotateGesturesEnabled(true).scrollGesturesEnabled(true).tiltGesturesEnabled(true)
                    .zoomControlsEnabled(true).zoomGesturesEnabled(true).mapType(mapType);
            // create fragment version
            fragment = SupportMapFragment.newInstance(options);
            // adds to fragment support
            getSupportFragmentManager().beginTransaction().replace(R.id.map_fragment, fragment).commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Adds the pin and turns on the my-location layer only the first time it finds a ready map;
     * calls made once map is set, or before the fragment has a map, do nothing.
     */
    public void setupMap() {

        if (map != null || fragment == null || fragment.getMap() == null) {
        } else {
            map = fragment.getMap();
            map.setOnMarkerDragListener(this);
            // The marker comes from the options built in initMap, so it starts at the restored
            // home.
            pinMarker = map.addMarker(pinMarkerOptions);
            // enable zoom into my location
            map.setMyLocationEnabled(true);
        }
    }


    @Override
    protected void onStart() {
        // Reports start and stop to LifecycleManager with the application context before the
        // superclass handles them.
        LifecycleManager.onActivityStarted(this.getApplicationContext());
        super.onStart();
    }

    @Override
    protected void onStop() {
        LifecycleManager.onActivityStopped(this.getApplicationContext());
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        // Stops the queue's dispatchers so that the pending user request does not deliver to a
        // destroyed activity.
        mQueue.stop();
        mQueue = null;
        super.onDestroy();
    }

    @Override
    public void onMarkerDrag(Marker marker) {
    }

    /**
     * Only the end of a drag is handled: the camera recentres on the dropped pin and zooms in.
     */
    @Override
    public void onMarkerDragEnd(Marker marker) {
        LatLng position = marker.getPosition();
        this.updateCamera(position);
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
    }

    /**
     * Animates to p at zoom 13 and moves the pin there; it does nothing until setupMap has
     * assigned map, and pinMarker is set in the same step.
     */
    private void updateCamera(LatLng p) {
        if (map != null) {
            // animation
            CameraUpdate location = CameraUpdateFactory.newLatLngZoom(p, 13.0F);
            map.animateCamera(location);
            pinMarker.setPosition(p);
        }
    }


    /**
     * Starts a geocoding task for the trimmed address text; blank or whitespace-only input does
     * nothing, so no keyboard hiding or progress bar happens.
     */
    private void manageSearch() {
        EditText addressET = (EditText) this.findViewById(R.id.address);
        // get inserted address
        String address = addressET.getText().toString().trim();
        if (address.length() > 0) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(addressET.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            this.setProgressVisible(true);
            GetLocationFromAddressAsyncTask search = new GetLocationFromAddressAsyncTask(this);
            // Above API 10 the task runs on the shared thread pool; older versions use plain
            // execute.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                search.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, address);
            } else {
                search.execute(address);
            }
        }
    }


    /**
     * Adapts the parsed Utente array to userList rows and highlights the user whose id matches the
     * stored user_id.
     */
    class UserAdapter extends BaseAdapter {

        private Utente[] list;

        public UserAdapter(Utente[] list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            // A null array counts as empty, e.g. when the reply parses to null.
            return list == null ? 0 : list.length;
        }

        @Override
        public Object getItem(int position) {
            return list == null ? null : list[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Reuses convertView when one is given and inflates a new row only otherwise.
            if (view == null) {
                LayoutInflater inflater = SettingsActivity.this.getLayoutInflater();
                view = inflater.inflate(R.layout.drawer_list_item, parent, false);
            }
            TextView tv = (TextView) view.findViewById(R.id.drawer_list_text_1);
            Utente curr = list[position];
            tv.setText(curr.getUsername());
            // Reads preferences for each row and compares ids ignoring case, so a pick made by the
            // click handler shows once notifyDataSetChanged redraws the rows.
            String currUser = SettingsActivity.this.getSharedPreferences("shared_preferences", MODE_PRIVATE).getString("user_id", "");
            if (currUser.equalsIgnoreCase(curr.get_id())) {
                // Both branches set the background, which matters because recycled rows keep their
                // previous colour.
                view.setBackgroundColor(Color.LTGRAY);
            } else {
                view.setBackgroundColor(Color.WHITE);
            }
            return view;
        }

    }


}
