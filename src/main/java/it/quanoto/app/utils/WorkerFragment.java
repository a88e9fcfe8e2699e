package it.quanoto.app.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import it.quanoto.app.MainActivity;
import it.quanoto.app.R;
import it.quanoto.app.beans.CheckinEventRequest;
import it.quanoto.app.beans.Event;
import it.quanoto.app.beans.Flock;
import it.quanoto.app.beans.FriendGroup;
import it.quanoto.app.beans.GroupVisibilityRequest;
import it.quanoto.app.beans.HomeObject;
import it.quanoto.app.beans.LocalFilter;
import it.quanoto.app.beans.NotificationInfo;
import it.quanoto.app.beans.PlaceEvents;
import it.quanoto.app.beans.PlaceShouts;
import it.quanoto.app.beans.PollRequest;
import it.quanoto.app.beans.PositionObject;
import it.quanoto.app.beans.ServerNotification;
import it.quanoto.app.beans.SheepFilterRequest;
import it.quanoto.app.beans.ShoutRequest;
import it.quanoto.app.beans.ShoutResponse;
import it.quanoto.app.beans.Utente;
import it.quanoto.app.friends.db.GroupDBManager;
import it.quanoto.app.menufragments.DemoFragment;
import it.quanoto.app.network.DemoMultipartRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements both the Google Play services LocationListener and android.location.LocationListener;
 * both declare onLocationChanged(Location), so one method serves the fused path and the
 * LocationManager path alike. The connection callbacks receive the GoogleApiClient results that
 * drive startLocation and startUpdate.
 */
@SuppressLint("InlinedApi")
public class WorkerFragment extends Fragment implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener, android.location.LocationListener {

    /**
     * With MILLISECONDS_PER_SECOND this gives FASTEST_INTERVAL = 1 * 1000 = 1000 ms, the fastest
     * rate at which the fused provider may deliver updates.
     */
    private static final int FASTEST_INTERVAL_IN_SECONDS = 1;
    private static final int MILLISECONDS_PER_SECOND = 1000;
    /**
     * True until the first accepted fix; moveMap receives it as moveMaps, so only the first fix
     * from onConnected or onLocationChanged asks DemoFragment to move the map, and later fixes
     * pass false.
     */
    private boolean firstRequest;
    /**
     * True while the device's own area is on screen. An address search sets it false; then
     * getShouts centres on mSearchLocation and SendPositionListener stops reloading groups and
     * shouts around the device.
     */
    private boolean myGroupShown;

    /**
     * Request code for the runtime permission request; since requestPermissions is called on the
     * activity, the activity's permission callback receives the result under this code.
     */
    public static final int PERMISSION_REQUEST_LOCATION = 4;

    /**
     * Request code given to startResolutionForResult when Google Play services offers a resolution
     * for a failed connection; the result returns to the activity under it.
     */
    public static final int LOCATION_REQUEST_ID = 20587;
    /**
     * Both operands are compile-time constants, so the value is 5 * 1000 = 5000 ms even though
     * UPDATE_INTERVAL_IN_SECONDS is declared below. It serves as the fused request interval and as
     * the minimum time between LocationManager updates.
     */
    public static final long UPDATE_INTERVAL = WorkerFragment.UPDATE_INTERVAL_IN_SECONDS * MILLISECONDS_PER_SECOND;

    public static final int UPDATE_INTERVAL_IN_SECONDS = 5; //seconds
    public static final long FASTEST_INTERVAL = FASTEST_INTERVAL_IN_SECONDS * MILLISECONDS_PER_SECOND;

    /**
     * Built only on SDK levels above GINGERBREAD_MR1; stopLocation uses a null client to tell that
     * the LocationManager path is active.
     */
    GoogleApiClient mLocationClient;
    LocationRequest mLocationRequest;
    /**
     * Last accepted position, read by sendPosition, getShouts and the parse tasks. It can be null
     * until a fix arrives, or a coarse position restored from preferences in onCreate.
     */
    Location mLocation;
    /**
     * Set only after a successful address search; getShouts prefers it while myGroupShown is
     * false.
     */
    Location mSearchLocation; //per tener traccia dell'ultima località cercata manualmente
    /**
     * isUpdating is true once fused updates are requested and isConnected once onConnected has
     * run; stopLocation resets both so the next startLocation reconnects.
     */
    private boolean isUpdating;
    private boolean isConnected;
    /**
     * Created in onCreate, then stopped and set to null in onDestroy, so every request method
     * assumes it is called between those two callbacks.
     */
    private RequestQueue mQueue;
    /**
     * Holds the flock id last returned by the position request, with quotes stripped;
     * SendPositionListener compares each new id with it to detect a change of flock.
     */
    private String currentFlockId;
    LocationManager mLocationManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the instance is retained, this runs once per fragment and not again when the
        // activity is recreated, so the queue, the location client and the cached state survive
        // rotation.
        setRetainInstance(true); //keep instance across configuration changes
        isConnected = false;
        isUpdating = false;
        // The first fix will move the map, and the view starts on the device's own area.
        firstRequest = true;
        myGroupShown = true;

        // Starts replaying cached shouts and reading friend groups in the background; it needs
        // only the application context, so it can run before the queue exists.
        getInfoFromCache();

        //init queue
        mQueue = Volley.newRequestQueue(getActivity().getApplicationContext());

        // Needed by the LocationManager fallback, by the provider check in initializeLocation, and
        // by stopLocation when no GoogleApiClient exists.
        mLocationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);

        //ask for details
        if(getActivity().getIntent().getBooleanExtra("get_details", false))
            getUserDetail();

        //get last position
        SharedPreferences prefs = getActivity().getSharedPreferences(
                "shared_preferences", Context.MODE_PRIVATE);
        // Missing keys read as 0, and a stored 0 in either coordinate is taken as no saved
        // position, so nothing is restored or requested.
        float lat = prefs.getFloat("last_lat", 0);
        float lon = prefs.getFloat("last_lon", 0);
        if(lat != 0 && lon != 0){
            //set last position
            mLocation = new Location(LocationManager.PASSIVE_PROVIDER);
            mLocation.setLatitude(lat);
            mLocation.setLongitude(lon);
            // The restored point gets a 500 m accuracy so consumers can treat it as approximate
            // until a real fix replaces it.
            mLocation.setAccuracy(500);

            //download groups from last position
            LatLng pos = new LatLng(lat, lon);
            // Requests groups at once around the saved point, so they can be shown before the
            // location client produces a fix.
            getFlocks(pos, Constants.DISTANCE);
        }

        // Runs last, after the saved position and group request are set up; if both permissions
        // are already granted it starts location at once, else the activity receives the request
        // result.
        checkLocationPermission();
    }

    /**
     * On SDK levels above GINGERBREAD_MR1 builds a GoogleApiClient and a balanced-power request of
     * 5000 ms with a 1000 ms fastest interval, then calls startLocation, which only connects;
     * updates start later in onConnected. On older levels it registers with the network provider
     * for updates at least 5000 ms and 50 m apart. In both cases, if neither the GPS nor the
     * network provider is enabled, the activity shows its location error, and setup is not undone.
     * Permission must already be granted when this runs.
     */
    public void initializeLocation(){

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1){
            //google location
            mLocationClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            // Create the LocationRequest object
            mLocationRequest = LocationRequest.create();
            // Use balanced power accuracy
            mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            // Set the update interval to 5 seconds
            mLocationRequest.setInterval(WorkerFragment.UPDATE_INTERVAL);
            // Set the fastest update interval to 1 second
            mLocationRequest.setFastestInterval(WorkerFragment.FASTEST_INTERVAL);
            //start location update
            startLocation();
        }else{
            //classic location
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    UPDATE_INTERVAL, 50, this);
        }

        //advise user
        if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            ((MainActivity)getActivity()).showLocationError();
    }

    /**
     * Both coarse and fine permissions must be granted; if either is missing, both are requested
     * together and nothing more happens here. When both are granted, location starts at once and
     * then the activity's setLocationOnMap is called.
     */
    private void checkLocationPermission(){
        int permissionCheck1 = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION);
        int permissionCheck2 = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck2 != PackageManager.PERMISSION_GRANTED ||
                permissionCheck1 != PackageManager.PERMISSION_GRANTED) {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSION_REQUEST_LOCATION);

            // PERMISSION_REQUEST_LOCATION is an
            // app-defined int constant. The callback method gets the
            // result of the request.
        }else{
            //permission is ok, start
            initializeLocation();
            ((MainActivity)getActivity()).setLocationOnMap();
        }
    }

    /**
     * Stopping the queue halts its dispatchers, so requests still waiting are not sent; nulling it
     * means no request method may be called after this.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        //kill volley
        mQueue.stop();
        mQueue = null;
    }

    /**
     * Three cases: connected with updates running and a position known, the current position is
     * re-sent through moveMap(false) without moving the map; connected otherwise, updates are
     * started; not connected, the client connects and onConnected continues. It relies on
     * mLocationClient being built, which only the newer SDK path does.
     */
    public void startLocation(){
        if(isConnected){
            //call start update if updates ended
            if(isUpdating && mLocation != null)
                moveMap(false);
            else
                startUpdate();
        }else{
            mLocationClient.connect();
        }
    }
    /**
     * A null client means the LocationManager path is active, so only its updates are removed.
     * Otherwise fused updates are removed if they were requested, the client disconnects, and both
     * flags reset so a later startLocation reconnects. Any exception is printed and ignored.
     */
    public void stopLocation(){
        try{
            if(mLocationClient == null){
                mLocationManager.removeUpdates(this);
            }else{
                if(isUpdating)
                    LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, this);
                mLocationClient.disconnect();
                isConnected = false;
                isUpdating = false;
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * Needs a connected client; setting isUpdating keeps onConnected and startLocation from
     * requesting updates a second time.
     */
    private void startUpdate(){
        LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest, this);
        isUpdating = true;
    }
    /**
     * The target fragment receives the position only when its class is exactly DemoFragment, since
     * the test compares classes and not instanceof. sendPosition runs in every case, so each call
     * reports mLocation to the server. A target fragment must have been set before this is called.
     */
    private void moveMap(boolean moveMaps){
        Fragment f = getTargetFragment();
        if(f.getClass().equals(DemoFragment.class))
            ((DemoFragment)f).updatePosition(mLocation, false, moveMaps);
        sendPosition();
    }

//LOCATION LISTENERS
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Google Play services can resolve some errors it detects.
        // If the error has a resolution, try sending an Intent to
        // start a Google Play services activity that can resolve
        // error.
        boolean anyLuck = false;
        // Only errors with a resolution are handled: the resolution activity is started and its
        // result returns to the activity under LOCATION_REQUEST_ID. Errors without one are left as
        // they are, and no new connection attempt is made here.
        if (result.hasResolution()) {
            try {
                // Start an Activity that tries to resolve the error
                result.startResolutionForResult(getActivity(), LOCATION_REQUEST_ID);
                anyLuck = true;
            } catch (Exception e) {
                e.printStackTrace();
                // Log the error
            }
        }
    }

    /**
     * Nothing is reset here; isConnected and isUpdating keep their values.
     */
    @Override
    public void onConnectionSuspended(int i) {
        // Google Play services was disconnected.
    }

    /**
     * Runs after connect succeeds. The last known fix, if any, replaces a restored position, is
     * saved with the current time and goes through moveMap, which also sends it; then updates
     * start unless already running.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        isConnected = true;
        // Get last known recent location.
        Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
        // Note that this can be NULL if location is disabled on the device; a restored
        // position is then kept
        if (lastLocation != null) {
            mLocation = lastLocation;
            //save as last position
            SharedPreferences prefs = getActivity().getSharedPreferences(
                    "shared_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putFloat("last_lat", (float) mLocation.getLatitude());
            edit.putFloat("last_lon", (float) mLocation.getLongitude());
            // This time feeds the 60 s rule in onLocationChanged: a fix within 100 m arriving
            // within 60 s after this save is ignored.
            edit.putLong("last_position_time", System.currentTimeMillis());
            edit.apply();
            //fire events
            moveMap(firstRequest);
            // Cleared after the first fix so later fixes update the position without moving the
            // map.
            firstRequest = false;
        }

        //if location update is not started, start now
        if(!isUpdating)
            startUpdate();
    }

    /**
     * Both location paths end here. A fix is ignored when the activity is gone or the fix is null.
     */
    @Override
    public void onLocationChanged(Location location) {
        //check validity
        if(getActivity() == null || location == null)
            return;
        //make sure new location need to be processed
        SharedPreferences prefs = getActivity().getSharedPreferences(
                "shared_preferences", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long lastTime = prefs.getLong("last_position_time", 0);
        // A fix is accepted if there is no position yet, if it is more than 100 m from the current
        // one, or if more than 60000 ms have passed since the last save. Example: with the last
        // save at t, a fix 40 m away at t + 30 s is dropped, while the same fix at t + 70 s is
        // accepted. With no saved time, lastTime is 0 and the time test passes at once.
        if(mLocation == null || location.distanceTo(mLocation) > 100 || now > lastTime + 60000){
            mLocation = location;

            //save as last position
            SharedPreferences.Editor edit = prefs.edit();
            edit.putFloat("last_lat", (float) mLocation.getLatitude());
            edit.putFloat("last_lon", (float) mLocation.getLongitude());
            edit.putLong("last_position_time", System.currentTimeMillis());
            // Position and time are saved together so both the next onCreate and the gate above
            // see this fix.
            edit.apply();

            //fire events
            moveMap(firstRequest);
            firstRequest = false;
        }
    }

    //ASYNC TASK FOR LOCATION
    public static class GetLocationFromAddressAsyncTask extends AsyncTask<String, Void, LatLng> {
        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask orders these, so the main
         * thread sees the value written in the background.
         */
        String searchAddress;
        /**
         * Shown in onPreExecute and dismissed in onPostExecute whatever the outcome.
         */
        ProgressDialog dialog;
        /**
         * The weak reference keeps a pending search from holding the fragment; onPostExecute
         * checks it for null before use.
         */
        WeakReference<WorkerFragment> weak;

        public GetLocationFromAddressAsyncTask(WorkerFragment f){
            weak = new WeakReference<WorkerFragment>(f);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Fragment f = weak.get();
            dialog = ProgressDialog.show(f.getActivity(), "",
                    f.getString(R.string.operation_loading));
        }

        /**
         * Tries Geocoder first with at most one result; if that throws an IOException or finds
         * nothing, asks Utils for a JSON result array and reads lat and lng from
         * results[0].geometry.location. Any failure in the fallback is printed and leaves the
         * point null, which onPostExecute treats as a failed search.
         */
        @Override
        protected LatLng doInBackground(String... params) {
            WorkerFragment f = weak.get();
            Geocoder coder = new Geocoder(f.getActivity().getApplicationContext(), Locale.getDefault());
            List<Address> addresses = null;
            LatLng point = null;
            String address = params[0];
            searchAddress = address;

            try {
                // May throw an IOException
                addresses = coder.getFromLocationName(address, 1);
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            if(addresses != null && addresses.size() > 0){
                //use geocoder result
                Address location = addresses.get(0);
                point = new LatLng(location.getLatitude(), location.getLongitude());

            }else{
                //fallback: get address via http request
                String s = address.replace(" ", "%20");
                try {
                    JSONArray results = Utils.getAddressFromStringHTTPRequest(s);

                    if(results != null){
                        JSONObject location = results.getJSONObject (0).getJSONObject ("geometry")
                                .getJSONObject ("location");

                        point = new LatLng (location.getDouble ("lat"), location.getDouble ("lng") );
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return point;
        }

        /**
         * On success with a DemoFragment target, stores the point as mSearchLocation with 200 m
         * accuracy, marks the view as not showing the device's area, reloads filtered groups when
         * a filter is active or plain groups otherwise, reloads shouts, and finally moves the map
         * to the point. A null point with a live fragment shows the search-failed alert instead.
         */
        @Override
        protected void onPostExecute(LatLng location) {
            dialog.dismiss();
            WorkerFragment worker = weak.get();
            if(location != null && worker != null){
                Fragment f = worker.getTargetFragment();
                if(f.getClass().equals(DemoFragment.class)){
                    Location loc = new Location(LocationManager.PASSIVE_PROVIDER);
                    loc.setAccuracy(200);
                    loc.setLatitude(location.latitude);
                    loc.setLongitude(location.longitude);
                    worker.mSearchLocation = loc;
                    // Both must be set before getShouts below, which reads mSearchLocation only
                    // while myGroupShown is false; the flag also stops SendPositionListener from
                    // replacing these results with the device's area.
                    worker.setMyGroupShown(false);
                    MainActivity act = (MainActivity)worker.getActivity();
                    if(act.isFilterActive())
                        worker.getFilters(act.getCurrentFilter(), location, Constants.DISTANCE);
                    else
                        worker.getFlocks(location, Constants.DISTANCE);
                    // getShouts uses SHOUT_DISTANCE instead of the DISTANCE used for groups.
                    worker.getShouts();
                    ((DemoFragment)f).setSearchAddress(searchAddress);
                    ((DemoFragment)f).updatePosition(loc, true, true);
                }
            }else if(worker != null){
                AlertDialog.Builder builder = new AlertDialog.Builder(worker.getActivity());
                builder.setTitle(R.string.alert_title);
                builder.setMessage(R.string.search_failed);
                builder.setPositiveButton(R.string.alert_close, null);
                builder.show();
            }
        }
    }

    /**
     * On SDK levels above GINGERBREAD_MR1 the task runs on the thread pool, so the lookup does not
     * wait behind other AsyncTasks on the default serial executor.
     */
    @SuppressLint("InlinedApi")
    public void searchAddress(String address){
        //async call
        GetLocationFromAddressAsyncTask task = new GetLocationFromAddressAsyncTask(this);
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, address);
        else
            task.execute(address);
    }


    /**
     * May return null, or a coarse position restored from preferences before any live fix.
     */
    public Location getLocation() {
        return mLocation;
    }

    //GET FLOCK
    //LISTENERS
    public void getFlocks(final LatLng position, final int distance){
        // Does nothing when the fragment is detached; otherwise shows progress, which is hidden
        // later by ParseGroupTask or by the error listener.
        if(getActivity() != null){
            final long start = System.currentTimeMillis();
            ((MainActivity)getActivity()).showProgress(true);
            // prepare the Request
            StringRequest getRequest = new StringRequest(Request.Method.POST,
                    Constants.getGET_FLOCKS_URL(),
                    new Response.Listener<String>() {
                        // Parsing runs off the main thread in ParseGroupTask, marked as not a
                        // filter; the time since the call is logged.
                        @Override
                        public void onResponse(String response) {
                            // display response
                            Utils.Log("###getFlocks time: " + (System.currentTimeMillis() - start));

                            //parse on background
                            ParseGroupTask task = new ParseGroupTask(WorkerFragment.this, false);
                            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, response);
                            else
                                task.execute(response);
                        }
                    },
                    new Response.ErrorListener() {
                        // Hides progress, and shows a toast only while the network is connected,
                        // so a request failing offline ends silently.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Utils.Log("###getFlocks error: " + error.toString());
                            Utils.Log("###getFlocks time: " + (System.currentTimeMillis() - start));
                            if(getActivity() != null){
                                MainActivity act = (MainActivity)getActivity();
                                act.showProgress(false);
                                if(act.isNetworkConnected())
                                    Toast.makeText(act.getApplicationContext(), R.string.group_error,
                                            Toast.LENGTH_LONG).show();
                            }
                        }
                    }
            )
            {
                // Volley calls this when the request is dispatched, so the user id is read at send
                // time. The body is the JSON of a PositionObject with lat, lng, userID and
                // distance.
                @Override
                public byte[] getBody() throws AuthFailureError {
                    //SAVE
                    SharedPreferences prefs = getActivity().getSharedPreferences(
                            "shared_preferences", Context.MODE_PRIVATE);
                    // Kept as the body if UTF-8 encoding fails, so the request still goes out with
                    // an empty body.
                    byte[] body = "".getBytes();
                    Gson gson = new Gson();
                    PositionObject object = new PositionObject();
                    object.setLat(position.latitude);
                    object.setLng(position.longitude);
                    object.setUserID(prefs.getString("user_id", ""));
                    object.setDistance(distance);
                    try {
                        String request = gson.toJson(object);
                        Utils.Log("###getFlocks request: " + request);
                        body = request.getBytes("UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    return body;
                }

                @Override
                public String getBodyContentType() {
                    return "application/json";
                }
            };
            // Uses the shared retry policy; disabling the cache makes every call reach the server.
            getRequest.setRetryPolicy(Utils.getDefaultPolicy());
            getRequest.setShouldCache(false);
            // add it to the RequestQueue
            mQueue.add(getRequest);
        }//end of fragment retained test
    }

    //TASKS
    public static class ParseGroupTask extends AsyncTask<String, Void, Flock[]>{
        WeakReference<WorkerFragment> weak;
        /**
         * Chooses between handleFilters and handleGroups, and between the filter and the group
         * error toast.
         */
        private boolean isFilter;
        public ParseGroupTask(WorkerFragment fragment, boolean isFilter){
            weak = new WeakReference<>(fragment);
            this.isFilter = isFilter;
        }

        /**
         * An empty body makes Gson return null and reading its length throws, so that case and any
         * malformed JSON both yield null.
         */
        @Override
        protected Flock[] doInBackground(String... params) {

            Flock[] flocks = null;
            try{
                Gson gson = new Gson();
                String response = params[0];
                flocks = gson.fromJson(response, Flock[].class);
                Utils.Log("###group count: " + flocks.length + " filter=" + isFilter);
            }catch(Exception e){
                e.printStackTrace();
                flocks = null;
            }
            return flocks;
        }

        /**
         * A null result shows an error toast only while the network is connected; offline, the
         * null is passed on to handleGroups or handleFilters, which must accept it. Either handler
         * receives the device's mLocation, also after an address search.
         */
        @Override
        protected void onPostExecute(Flock[] result) {
            WorkerFragment f = weak.get();
            if(f != null && f.getActivity() != null){
                MainActivity act = (MainActivity)f.getActivity();
                act.showProgress(false);
                if(isFilter){
                    if(result == null && act.isNetworkConnected()){
                        Toast.makeText(act.getApplicationContext(), R.string.filter_error, Toast.LENGTH_LONG).show();
                    }else{
                        act.handleFilters(result, f.mLocation);
                    }
                }else{
                    if(result == null && act.isNetworkConnected()){
                        Toast.makeText(act.getApplicationContext(), R.string.group_error, Toast.LENGTH_LONG).show();
                    }else{
                        act.handleGroups(result, f.mLocation);
                    }
                }
            }
            super.onPostExecute(result);
        }
    }

    //GET SHOUT
    public void getShouts(){
        // Centres the request on the searched place while myGroupShown is false and a search
        // exists, else on mLocation, which must then be set. The ShoutRequest carries
        // SHOUT_DISTANCE and the user id, and GetShoutsTask sends it instead of Volley so the raw
        // reply can be cached to a file. Progress is hidden later by GetShoutsTask or
        // ParseShoutTask.
        if(getActivity() != null){
            SharedPreferences prefs = getActivity().getSharedPreferences(
                    "shared_preferences", Context.MODE_PRIVATE);
            Gson gson = new Gson();
            ShoutRequest object = new ShoutRequest();
            if(!myGroupShown && mSearchLocation != null){
                object.setLat(mSearchLocation.getLatitude());
                object.setLng(mSearchLocation.getLongitude());
            }else{
                object.setLat(mLocation.getLatitude());
                object.setLng(mLocation.getLongitude());
            }
            object.setUserID(prefs.getString("user_id", ""));
            object.setDistance(Constants.SHOUT_DISTANCE);
            try{
                String request = gson.toJson(object);
                ((MainActivity)getActivity()).showProgress(true);
                GetShoutsTask task = new GetShoutsTask(this);
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
                else
                    task.execute(request);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    //TASKS
    static class GetShoutsTask extends AsyncTask<String, Void, String>{

        /**
         * Weak, so a slow request does not hold the fragment; doInBackground also uses it to reach
         * the cache directory.
         */
        private WeakReference<WorkerFragment> weak;

        public GetShoutsTask(WorkerFragment frag){
            weak = new WeakReference<WorkerFragment>(frag);
        }

        /**
         * POSTs the JSON body, and on HTTP 200 reads the reply line by line and writes it to
         * shouts.dat in the cache directory. It returns the text read so far: empty after a
         * non-200 status or an exception before reading, which onPostExecute treats as an error.
         */
        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection urlConnection = null;
            String body = params[0];
            StringBuilder sb = new StringBuilder();
            String sendUrl = Constants.getGET_SHOUTS_URL();

            try {
                URL url = new URL(sendUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                // Output must be enabled before connect so the body can be written; caching is off
                // so every call reaches the server.
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setUseCaches(false);
                // Constants.TIMEOUT bounds both connecting and each read.
                urlConnection.setConnectTimeout(Constants.TIMEOUT);
                urlConnection.setReadTimeout(Constants.TIMEOUT);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.connect();

                //WRITE
                OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
                out.write(body); //write the JSON
                out.close();

                //READ RESPONSE
                int httpResult = urlConnection.getResponseCode();
                if (httpResult == HttpURLConnection.HTTP_OK){
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        // Each line gets a "\n", so a one-line reply "[...]" becomes "[...]\n";
                        // Gson ignores the trailing whitespace.
                        sb.append(line + "\n");
                    }
                    br.close();

                    Utils.Log("###getShouts: " + sb.toString());

                    //Save file
                    FileOutputStream outStream = null;
                    try{
                        // The cache write has its own try, so a failure here, including a fragment
                        // that is already gone, is printed and the reply is still returned.
                        Context context = weak.get().getActivity();
                        File cacheDir = context.getCacheDir();
                        File f = new File(cacheDir.getAbsolutePath() + "/shouts.dat");
                        outStream = new FileOutputStream(f);
                        // Written with the platform default charset; GetInfoFromCacheTask decodes
                        // it with the same default.
                        outStream.write(sb.toString().getBytes());
                        outStream.flush();
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }finally {
                        // Close errors are ignored; the data has been flushed already.
                        try{
                            if(outStream != null)
                                outStream.close();
                        }catch(Exception e){

                        }

                    }

                }else{
                    Utils.Log("###getShouts: " + urlConnection.getResponseMessage());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }finally{
                // Disconnects in all cases, including after a failed request.
                if(urlConnection != null)
                    urlConnection.disconnect();
            }
            return sb.toString();
        }

        /**
         * An empty reply hides progress and, while online, shows the shout error, but only if the
         * fragment is still added. A non-empty reply goes to ParseShoutTask as fresh data, which
         * hides progress itself.
         */
        @Override
        protected void onPostExecute(String result) {
            WorkerFragment frag = weak.get();
            if(result == null || result.length() <= 0 ){
                if(frag != null && frag.isAdded() && frag.getActivity() != null){
                    MainActivity act = (MainActivity)frag.getActivity();
                    act.showProgress(false);
                    if(act.isNetworkConnected())
                        Toast.makeText(act.getApplicationContext(), R.string.shout_error, Toast.LENGTH_LONG).show();
                }
            }else if(frag != null){
                ParseShoutTask task = new ParseShoutTask(frag, false);
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
                else
                    task.execute(result);
            }
        }
    }

    //GET NOTIFICATIONS LIST
    public void getNotifications(){
        // POSTs the user id and parses a non-empty reply in ParseNotificationTask; errors are only
        // logged, with no progress or toast.
        StringRequest notificationsRequest = new StringRequest(Request.Method.POST,
                Constants.getGET_NOTIFICATIONS_URL(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // display response
                        Utils.Log("###getNotifications: " + response);
                        // An empty reply leaves the stored list unchanged and skips
                        // notificationsUpdated.
                        if(response != null && response.length() > 0){
                            //parse on background
                            ParseNotificationTask task = new ParseNotificationTask(WorkerFragment.this);
                            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, response);
                            else
                                task.execute(response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        Utils.Log("###getNotifications error: " + error.toString());
                    }
                }
        ){
            // The JSON is built by hand; for a user id abc the body is {"userID": "abc"}.
            @Override
            public byte[] getBody() throws AuthFailureError {

                //GET CURRENT USER ID
                String userID = getActivity().getSharedPreferences("shared_preferences",
                        Context.MODE_PRIVATE).getString("user_id", "");
                //BUILD STRING
                String request = "{\"userID\": \"" + userID + "\"}";

                byte[] body = "".getBytes();
                try {
                    body = request.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return body;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        notificationsRequest.setRetryPolicy(Utils.getDefaultPolicy());
        notificationsRequest.setShouldCache(false);
        // add it to the RequestQueue
        mQueue.add(notificationsRequest);
    }

    //TASKS FOR PARSE SHOUTS
    public static class ParseShoutTask extends AsyncTask<String, Void, List<PlaceShouts>>{
        WeakReference<WorkerFragment> weak;
        /**
         * Passed to handleShouts so the activity can tell a replay from shouts.dat from a fresh
         * server reply.
         */
        private boolean fromCache;

        public ParseShoutTask(WorkerFragment fragment, boolean fromCache){
            weak = new WeakReference<>(fragment);
            this.fromCache = fromCache;
        }

        /**
         * Groups shouts into PlaceShouts: each shout joins the first group whose first shout is
         * under 100 m away, else it starts a group. Only the first shout of a group counts, so
         * groups do not chain: with A at 0 m, B 80 m east and C 160 m east, B joins A's group but
         * C starts its own, though it is only 80 m from B. Input order therefore decides the
         * groups.
         */
        @Override
        protected List<PlaceShouts> doInBackground(String... params) {

            List<PlaceShouts> list = null;
            try{
                Gson gson = new Gson();
                String response = params[0];
                ShoutResponse[] shouts = gson.fromJson(response, ShoutResponse[].class);
                Utils.Log("###shout count: " + shouts.length);

                list = new ArrayList<>();
                for (int i = 0; i < shouts.length; i++) {
                    ShoutResponse sr = shouts[i];
                    //try find place
                    boolean added = false;
                    for (int j = 0; j < list.size(); j++) {
                        PlaceShouts ps = list.get(j);
                        List<ShoutResponse> listShout = ps.getListShouts();
                        //try find place
                        try{
                            // A group whose first shout lacks a location throws here; the
                            // exception is printed and only that comparison is skipped.
                            ShoutResponse shout = listShout.get(0);
                            //check near
                            Location loc1 = new Location("");
                            loc1.setLatitude(shout.getLoc().getLat());
                            loc1.setLongitude(shout.getLoc().getLng());
                            Location loc2 = new Location("");
                            loc2.setLatitude(sr.getLoc().getLat());
                            loc2.setLongitude(sr.getLoc().getLng());
                            if(loc1.distanceTo(loc2) < 100){
                                listShout.add(sr);
                                added = true;
                                break;
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }//end of cycle j

                    if(!added){
                        PlaceShouts ps = new PlaceShouts();
                        List<ShoutResponse> listShout = new ArrayList<ShoutResponse>();
                        listShout.add(sr);
                        ps.setListShouts(listShout);
                        list.add(ps);
                    }
                }

            }catch(Exception e){
                e.printStackTrace();
                list = null;
            }
            return list;
        }

        /**
         * Same null rule as ParseGroupTask: a toast only while online, else the null reaches
         * handleShouts. The fromCache flag goes with the result.
         */
        @Override
        protected void onPostExecute(List<PlaceShouts> result) {
            WorkerFragment f = weak.get();
            if(f != null && f.getActivity() != null){
                MainActivity act = (MainActivity)f.getActivity();
                act.showProgress(false);
                if(result == null && act.isNetworkConnected()){
                    Toast.makeText(act.getApplicationContext(), R.string.shout_error, Toast.LENGTH_LONG).show();
                }else{
                    act.handleShouts(result, f.mLocation, fromCache);
                }
            }
            super.onPostExecute(result);
        }
    }

    //TASKS FOR PARSE NOTIFICATIONS
    public static class ParseNotificationTask extends AsyncTask<String, Void, Void>{
        WeakReference<WorkerFragment> weak;
        public ParseNotificationTask(WorkerFragment fragment){
            weak = new WeakReference<>(fragment);
        }

        /**
         * Merges the server's notifications into the list stored under all_notification_list.
         * Stored entries give a shoutId-to-active map; each server item becomes a NotificationInfo
         * with its send time in milliseconds, its groupid as shout id, the stored active flag (or
         * true if unseen) and a type taken from its name. saveNotification merges it into the
         * stored list, which is then written back. A detached fragment or a null server list
         * leaves the stored list untouched.
         */
        @Override
        protected Void doInBackground(String... params) {

            //parse response
            String response = params[0];
            Gson gson = new Gson();
            ServerNotification[] list = gson.fromJson(response, ServerNotification[].class);

            //create old list map
            Map<String, Boolean> map = new HashMap<>();
            WorkerFragment f = weak.get();
            if(f != null && f.getActivity() != null){
                SharedPreferences prefs = f.getActivity().getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
                String jsonStr = prefs.getString("all_notification_list", "");
                // An empty or missing key makes Gson return null, which the check below treats as
                // an empty stored list.
                NotificationInfo[] oldlist = gson.fromJson(jsonStr, NotificationInfo[].class);
                List<NotificationInfo> oldArray = new ArrayList<>();
                if(oldlist != null){
                    oldArray.addAll(Arrays.asList(oldlist));
                    for (NotificationInfo ni : oldlist)
                        map.put(ni.getShoutId(), ni.isActive());
                }
                if(list != null){
                    for (ServerNotification sn : list){
                        // The pattern ends in a literal 'Z' and the zone is set to GMT, so the
                        // timestamp is read as UTC milliseconds and does not shift with the device
                        // zone. An unparseable time throws, and only that item is skipped.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
                        format.setTimeZone(TimeZone.getTimeZone("GMT"));
                        try {
                            Date date = format.parse(sn.getSenddatetime());
                            NotificationInfo info = new NotificationInfo();
                            info.setTime(date.getTime());
                            info.setShoutId(sn.getGroupid());

                            //try to recover stored active status
                            Boolean val = map.get(sn.getGroupid());
                            // Notifications not seen before start active; known ones keep their
                            // stored flag.
                            boolean isActive = val == null ? true : val;
                            info.setActive(isActive);
                            //controla tipo notifica
                            String type = sn.getType();
                            // -1 marks a missing or unknown type; names are compared ignoring
                            // case.
                            info.setType(-1);
                            if(type != null){
                                if(type.equalsIgnoreCase("eventproximity"))
                                    info.setType(NotificationInfo.Type.NEW_EVENT.ordinal());
                                else if(type.equalsIgnoreCase("newshout"))
                                    info.setType(NotificationInfo.Type.NEW_SHOUT.ordinal());
                                else if(type.equalsIgnoreCase("shoutcomment"))
                                    info.setType(NotificationInfo.Type.COMMENT_SHOUT.ordinal());
                                else if(type.equalsIgnoreCase("shoutcommentfollow"))
                                    info.setType(NotificationInfo.Type.FOLLOW_SHOUT.ordinal());
                                else if(type.equalsIgnoreCase("shoutpool"))
                                    info.setType(NotificationInfo.Type.VOTE_SHOUT.ordinal());
                                else if(type.equalsIgnoreCase("FlockChat"))
                                    info.setType(NotificationInfo.Type.FLOCK_MESSAGE.ordinal());
                            }
                            //save and check unique
                            saveNotification(info, oldArray);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }//END OF CYCLE
                    NotificationInfo[] newlist = new NotificationInfo[oldArray.size()];
                    oldArray.toArray(newlist);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString("all_notification_list", gson.toJson(newlist));
                    // commit writes synchronously, which is acceptable here because doInBackground
                    // runs off the main thread.
                    edit.commit();
                }//END IF NOT NULL
            }
            return null;
        }

        /**
         * Merges one notification into the list in place. An empty list takes it directly.
         * Otherwise the first matching entry is updated and the scan stops: two flock messages
         * always match, whatever their ids, so all flock messages share one entry; other entries
         * match on shout id ignoring case. With no match the notification is appended.
         */
        private void saveNotification(NotificationInfo info, List<NotificationInfo> array){
            if(array.size() > 0){
                boolean found = false;
                //try search in list by shout ID
                for (int i = 0; i < array.size(); i++) {
                    NotificationInfo ni = array.get(i);
                    //special type for message from flock
                    if(info.getType() == NotificationInfo.Type.FLOCK_MESSAGE.ordinal() &&
                            ni.getType() == NotificationInfo.Type.FLOCK_MESSAGE.ordinal())
                    {
                        found = true;
                        // For flock messages only a newer time is taken, and it reactivates the
                        // entry.
                        if(info.getTime() > ni.getTime()){
                            ni.setTime(info.getTime());
                            ni.setActive(true);
                        }
                        break;
                    }

                    if(ni.getShoutId() != null && ni.getShoutId().equalsIgnoreCase(info.getShoutId())){
                        found = true;
                        // The incoming flag came from the map built from this same stored list, so
                        // for a matched id it mostly writes back the stored value; only a newer
                        // time below forces true.
                        ni.setActive(info.isActive());

                        //keep the newest
                        if(info.getTime() > ni.getTime()){
                            // Example: a stored COMMENT_SHOUT for id X at time 100, inactive, met
                            // by a VOTE_SHOUT for X at time 200, ends at time 200, active, with
                            // type VOTE_COMMENT_SHOUT; any other type pair keeps the stored type.
                            ni.setTime(info.getTime());
                            ni.setActive(true);
                        }

                        //override type
                        if(ni.getType() == NotificationInfo.Type.COMMENT_SHOUT.ordinal() &&
                                info.getType() == NotificationInfo.Type.VOTE_SHOUT.ordinal())
                            ni.setType(NotificationInfo.Type.VOTE_COMMENT_SHOUT.ordinal());
                        else if(ni.getType() == NotificationInfo.Type.VOTE_SHOUT.ordinal() &&
                                info.getType() == NotificationInfo.Type.COMMENT_SHOUT.ordinal())
                            ni.setType(NotificationInfo.Type.VOTE_COMMENT_SHOUT.ordinal());
                        break;
                    }
                }
                if(!found){ //add new notification
                    array.add(info);
                }
            }else
            {//list empty add directly
                array.add(info);
            }
        }

        /**
         * Tells the activity after every run, even when nothing changed.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            WorkerFragment wf = weak.get();
            if(wf != null && wf.getActivity() != null){
                MainActivity act = (MainActivity)wf.getActivity();
                act.notificationsUpdated();
            }
        }
    }

    //GET SHOUT FROM CACHE FILE
    public static class GetInfoFromCacheTask extends AsyncTask<Void, Void, List<FriendGroup>>{
        /**
         * Stays null if shouts.dat cannot be opened; set to "" once it opens, so an empty file
         * gives an empty string.
         */
        private String shout_result;
        WeakReference<WorkerFragment> weak;
        /**
         * Taken from the fragment when the task is built, so the background work does not need the
         * fragment; the fragment must be attached at that point.
         */
        private Context context;

        public GetInfoFromCacheTask(WorkerFragment fragment){
            weak = new WeakReference<>(fragment);
            context = fragment.getActivity().getApplicationContext();
        }

        /**
         * Reads shouts.dat in 1024-byte chunks, decoding each chunk with the default charset, then
         * loads friend groups from GroupDBManager. A missing file is printed and leaves
         * shout_result null.
         */
        @Override
        protected List<FriendGroup> doInBackground(Void... params) {
            FileInputStream fis = null;
            try{
                File f = context.getCacheDir();
                fis = new FileInputStream(f.getAbsolutePath() + "/shouts.dat");
                shout_result = "";
                byte[] buffer = new byte [1024];
                int n;
                while ((n = fis.read (buffer, 0, 1024)) > 0)
                    shout_result += new String(buffer, 0, n);
            }catch(Exception ex){
                ex.printStackTrace();
            }finally {
                try{
                    if(fis != null)
                        fis.close();
                }catch(Exception e){

                }
            }
            //GET GROUP FROM DATABASE
            return GroupDBManager.getInstance(context).getGroups();
        }

        /**
         * Replays cached shouts through ParseShoutTask with fromCache true, only if the file was
         * read and the group list is non-null; the list itself is not handed on.
         */
        @Override
        protected void onPostExecute(List<FriendGroup> result) {
            WorkerFragment f = weak.get();
            if(f != null && f.getActivity() != null && result != null &&
                    shout_result != null){
                ParseShoutTask task = new ParseShoutTask(f, true);
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, shout_result);
                else
                    task.execute(shout_result);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * On SDK levels above GINGERBREAD_MR1 the task runs on the thread pool, like the other tasks
     * started here.
     */
    private void getInfoFromCache(){
        GetInfoFromCacheTask task = new GetInfoFromCacheTask(this);
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            task.execute();
    }

//SEND POSITION
    public void sendPosition(){
        // The send time becomes the listener's uniqueId.
        long now = System.currentTimeMillis();
        // One listener object handles both the reply and the error.
        SendPositionListener listener = new SendPositionListener(this, now);
        StringRequest positionRequest = new StringRequest(Request.Method.POST,
                Constants.getSET_POSITION_URL(),
                listener, listener)
        {
            // Built at send time from the activity's battery level, the user id and a position.
            // With fake_enabled set, home_lat and home_lon (or the default constants) replace the
            // real position; otherwise mLocation is used and must be set, which holds for calls
            // from moveMap.
            @Override
            public byte[] getBody() throws AuthFailureError {
                //SAVE
                SharedPreferences prefs = getActivity().getSharedPreferences(
                        "shared_preferences", Context.MODE_PRIVATE);
                byte[] body = "".getBytes();
                Gson gson = new Gson();
                PositionObject object = new PositionObject();
                object.setBatLevel(((MainActivity)getActivity()).getBatteryLevel());
                //insert fake position if any
                if(prefs.getBoolean("fake_enabled", false)){
                    object.setLat(prefs.getFloat("home_lat", Constants.DEFAULT_HOME_LAT));
                    object.setLng(prefs.getFloat("home_lon", Constants.DEFAULT_HOME_LON));
                }else{
                    object.setLat(mLocation.getLatitude());
                    object.setLng(mLocation.getLongitude());
                }
                object.setUserID(prefs.getString("user_id", ""));
                try {
                    String request = gson.toJson(object);
                    body = request.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return body;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        // Uses the shared retry policy, and no cache, so each position reaches the server.
        positionRequest.setRetryPolicy(Utils.getDefaultPolicy());
        positionRequest.setShouldCache(false);
        // add it to the RequestQueue
        mQueue.add(positionRequest);
    }


    /**
     * Also written by SendPositionListener after each position reply.
     */
    public String getCurrentFlockId() {
        return currentFlockId;
    }

    public void setCurrentFlockId(String currentFlockId) {
        this.currentFlockId = currentFlockId;
    }

//////////////////////////////////////////////////////////////////////////////////////////////
// POLL
/////////////////////////////////////////////////////////////////////////////////////////////

    public void addPoll(final PollRequest req, final ShoutResponse data, final int index){
        // prepare the Request
        StringRequest getRequest = new StringRequest(Request.Method.POST,
                Constants.getADD_POLL_URL(),
                new Response.Listener<String>() {
                    // Only an exact "OK" reply counts as success and reloads shouts so the new
                    // vote shows; any other reply shows the add_poll_done toast.
                    @Override
                    public void onResponse(String response) {
                        // display response
                        Utils.Log("###addPoll response: " + response);
                        if(getActivity() != null){
                            if(response != null && response.equals("OK")){
                                Toast.makeText(getActivity(), R.string.add_poll_ok,
                                        Toast.LENGTH_LONG).show();
                                getShouts();
                            }else{
                                Toast.makeText(getActivity(), R.string.add_poll_done,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    // Network or server errors show the failure toast if the fragment is still
                    // attached.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Utils.Log("###addPoll error: " + error.toString());
                        if(getActivity() != null){
                            Toast.makeText(getActivity().getApplicationContext(), R.string.add_poll_ko,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
        )
        {
            // The body is req serialized by Gson.
            @Override
            public byte[] getBody() throws AuthFailureError {
                byte[] body = "".getBytes();
                Gson gson = new Gson();
                try {
                    String request = gson.toJson(req);
                    body = request.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return body;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        getRequest.setRetryPolicy(Utils.getDefaultPolicy());
        getRequest.setShouldCache(false);
        // add it to the RequestQueue
        mQueue.add(getRequest);
    }

    /**
     * Read by SendPositionListener to decide whether a new position should reload the device's
     * area.
     */
    public boolean isMyGroupShown() {
        return myGroupShown;
    }

    /**
     * Within this fragment only the address search sets it false, and onCreate sets it true.
     */
    public void setMyGroupShown(boolean myGroupShown) {
        this.myGroupShown = myGroupShown;
    }

    //LISTENERS
    public static class SendPositionListener implements Response.Listener<String>, Response.ErrorListener{
        WeakReference<WorkerFragment> weak;
        /**
         * Holds the send time given by sendPosition.
         */
        private long uniqueId;

        public SendPositionListener(WorkerFragment f, long uniqueId){
            weak = new WeakReference<>(f);
            this.uniqueId = uniqueId;
        }

        /**
         * Errors are only logged; currentFlockId and the display stay as they were.
         */
        @Override
        public void onErrorResponse(VolleyError error) {
            Utils.Log("###SendPosition error: " + error.getMessage());
        }

        /**
         * The reply is the current flock id, possibly in JSON quotes; an empty reply or a gone
         * fragment changes nothing. The activity hears of the id every time, and controlFlockWall
         * runs only when a previous id existed and differs. While the device's area is shown and a
         * position is known, groups (filtered if a filter is active) and shouts are reloaded
         * around the device.
         */
        @Override
        public void onResponse(String response) {
            Utils.Log("###SendPosition update: response: " + response);
            WorkerFragment f = weak.get();
            //new flock id received: update menu and refresh groups and shouts
            if(f != null && response != null && response.length() > 0){
                String prevId = f.currentFlockId;
                // Quotes are removed, so the reply "\"abc\"" yields abc.
                f.currentFlockId = response.replaceAll("\"", "");
                MainActivity act = (MainActivity) f.getActivity();
                if(act != null){
                    act.myFlockUpdated(f.currentFlockId);
                    //compare ids
                    if(prevId != null && !prevId.equals(f.currentFlockId)){
                        // Skipped on the first reply, when prevId is still null.
                        act.controlFlockWall();
                    }
                    // Skipped after an address search, so the searched area is not replaced by the
                    // device's area.
                    if(f.isMyGroupShown() && f.mLocation != null){
                        if(act.isFilterActive()){
                            f.getFilters(act.getCurrentFilter(), new LatLng(f.mLocation.getLatitude(),
                                    f.mLocation.getLongitude()), Constants.DISTANCE);
                        }else{
                            f.getFlocks(new LatLng(f.mLocation.getLatitude(), f.mLocation.getLongitude()),
                                    Constants.DISTANCE);
                        }
                        f.getShouts();
                    }
                }
            }
        }
    }
//////////////////////////////////////////////////////////////////////////////////////////////////
// VISIBILITY
/////////////////////////////////////////////////////////////////////////////////////////////////
    //REQUEST
    public void changeVisibility(final boolean isVisible, final String groupId){
        // The listener keeps groupId and the requested value so the activity can apply or undo the
        // change when the reply arrives.
        VisibilityListener listener = new VisibilityListener(this, groupId, isVisible);
        StringRequest getRequest = new StringRequest(Request.Method.POST,
                Constants.getGROUP_SET_VISIBILITY_URL(),
                listener, listener)
        {
            // The body is a GroupVisibilityRequest with the group id, the user id read at send
            // time and the requested visibility.
            @Override
            public byte[] getBody() throws AuthFailureError {
                byte[] body = "".getBytes();
                Gson gson = new Gson();
                String userID = getActivity().getSharedPreferences("shared_preferences",
                        Context.MODE_PRIVATE).getString("user_id", "");
                try {
                    GroupVisibilityRequest objectRequest = new GroupVisibilityRequest();
                    objectRequest.setGroupID(groupId);
                    objectRequest.setUserID(userID);
                    objectRequest.setVisibility(isVisible);
                    String request = gson.toJson(objectRequest);
                    body = request.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return body;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        getRequest.setRetryPolicy(Utils.getDefaultPolicy());
        getRequest.setShouldCache(false);
        // add it to the RequestQueue
        mQueue.add(getRequest);
    }

    //LISTENER REQ VISIB
    public static class VisibilityListener implements Response.ErrorListener, Response.Listener<String>{

        private WeakReference<WorkerFragment> weak;
        private String groupId;
        /**
         * The visibility that was requested, passed back to the activity on success and on
         * failure.
         */
        private boolean newValue;

        public VisibilityListener(WorkerFragment act, String groupId, boolean value){
            weak = new WeakReference<>(act);
            this.groupId = groupId;
            this.newValue = value;
        }
        /**
         * Success means the reply, quotes removed, equals groupId ignoring case or is empty; for
         * groupId g1 the reply "\"G1\"" counts. Success is reported only while the fragment is
         * added; failure is reported whenever the fragment still exists.
         */
        @Override
        public void onResponse(String response) {
            Utils.Log("###SetVisibility response: " + response);
            WorkerFragment f = weak.get();
            if(f != null){
                String s = response.replaceAll("\"", "");
                if(s != null && (s.equalsIgnoreCase(groupId) || s.length() == 0)){
                    //ok
                    if(f.isAdded()){
                        ((MainActivity)f.getActivity()).visibilityRequestFinished(true, groupId, newValue);
                    }
                }else{
                    ((MainActivity)f.getActivity()).visibilityRequestFinished(false, groupId, newValue);
                }
            }
        }

        /**
         * Any network or server error is reported as a failure with the requested value.
         */
        @Override
        public void onErrorResponse(VolleyError error) {
            Utils.Log("###SetVisibility error: " + error.getMessage());
            WorkerFragment f = weak.get();
            if(f != null){
                //update activity
                ((MainActivity)f.getActivity()).visibilityRequestFinished(false, groupId, newValue);
            }
        }
    }

//////////////////////////////////////////////////////////////////////////////////////////
// FILTERS
////////////////////////////////////////////////////////////////////////////////////////

    public void getFilters(final LocalFilter filterObject, final LatLng position, final int distance){
        // Like getFlocks but posts the caller's LocalFilter; the result goes through
        // ParseGroupTask marked as a filter.
        if(getActivity() != null){
            ((MainActivity)getActivity()).showProgress(true);
            // prepare the Request
            StringRequest getRequest = new StringRequest(Request.Method.POST,
                    Constants.getGET_FILTERS_URL(),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            //parse on background
                            ParseGroupTask task = new ParseGroupTask(WorkerFragment.this, true);
                            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, response);
                            else
                                task.execute(response);
                        }
                    },
                    new Response.ErrorListener() {
                        // Unlike getFlocks, the error toast shows whether or not the network is
                        // connected.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Utils.Log("###getFilters error: " + error.toString());
                            if(getActivity() != null){
                                ((MainActivity)getActivity()).showProgress(false);
                                Toast.makeText(getActivity().getApplicationContext(), R.string.filter_error,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
            )
            {
                // Writes position and distance into the caller's filterObject at send time, so
                // that object, for example the activity's current filter, keeps these values
                // afterwards.
                @Override
                public byte[] getBody() throws AuthFailureError {
                    byte[] body = "".getBytes();
                    Gson gson = new Gson();
                    try {
                        filterObject.setLat(position.latitude);
                        filterObject.setLng(position.longitude);
                        filterObject.setDistance(distance);
                        String request = gson.toJson(filterObject);
                        Utils.Log("Filter request: " + request);
                        body = request.getBytes("UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    return body;
                }

                @Override
                public String getBodyContentType() {
                    return "application/json";
                }
            };
            getRequest.setRetryPolicy(Utils.getDefaultPolicy());
            getRequest.setShouldCache(false);
            // add it to the RequestQueue
            mQueue.add(getRequest);
        }
    }

/////////////////////////////////////////////////////////////////////////////////////////
//USER PROFILE
/////////////////////////////////////////////////////////////////////////////////////////

    public void getUserDetail(){

        // GETs the profile with the user id appended to the URL and copies its fields to
        // preferences. It is called from onCreate when the launching intent has get_details set.
        SharedPreferences prefs = getActivity().getSharedPreferences("shared_preferences",
                Context.MODE_PRIVATE);
        final String user_id = prefs.getString("user_id", "");
        final SharedPreferences finalPrefs = prefs;
        StringRequest getRequest = new StringRequest(Constants.getUSER_DETAILS_URL() + user_id,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Utils.Log("###userdetails response: " + response);
                        //json to bean
                        try{
                            Gson gson = new Gson();
                            // Any exception before the apply below, such as an unparseable birth
                            // date, drops every field of this reply, since nothing is written
                            // until apply.
                            Utente user = gson.fromJson(response, Utente.class);
                            //save in shared
                            SharedPreferences.Editor edit = finalPrefs.edit();
                            edit.putString("sex", user.getSesso());
                            edit.putString("orientamento", user.getOrientamentosessuale());
                            edit.putString("situazione", user.getSituazionesentimentale());
                            edit.putString("username", user.getUsername());
                            edit.putString("telefono", user.getTelefono());
                            edit.putString("email", user.getEmail());
                            // Nationality is written only when present, so an absent value keeps
                            // the stored one.
                            if(user.getNazionalita() != null)
                                edit.putString("nationality", user.getNazionalita());
                            //parse date
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                            // The input's Z is a literal, and neither format has a time zone set.
                            // The date is parsed and re-formatted in the same local zone, so the
                            // calendar day stays unchanged. A user without a birth date keeps no
                            // birthday.
                            SimpleDateFormat format2 = new SimpleDateFormat("MM/dd/yyyy");
                            if(user.getDatanascita() != null) {
                                Date date = format.parse(user.getDatanascita());
                                edit.putString("birthday", format2.format(date));
                            }

                            // Filters are stored as the JSON of a SheepFilterRequest under
                            // filtersSaved only when the profile has any; otherwise the saved
                            // filters stay as they were.
                            if(user.getFilters() != null && user.getFilters().length > 0){
                                SheepFilterRequest objRequest = new SheepFilterRequest();
                                objRequest.setUserID(user_id);
                                objRequest.setFilters(user.getFilters());
                                String objString = gson.toJson(objRequest);
                                edit.putString("filtersSaved", objString);
                            }
                            edit.apply();

                            //aggiorna info in home se presente
                            MainActivity activity = (MainActivity) getActivity();
                            // Runs after apply, so the activity can read the new values; skipped
                            // when the fragment is detached.
                            if(activity != null)
                                activity.updateName(user.getUsername(), user.getTelefono());

                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Utils.Log("###userdetails error: " + error.getMessage());
                    }
                }
        );
        getRequest.setRetryPolicy(Utils.getDefaultPolicy());
        getRequest.setShouldCache(false);
        mQueue.add(getRequest);
    }


///////////////////////////////////////////////////////////////////////////////////////////
// EVENTI
//////////////////////////////////////////////////////////////////////////////////////////

    public void getEvents(){
        // Builds a HomeObject with the user id and runs ParseEventsTask, passing the id as a
        // second parameter on SDK levels above GINGERBREAD_MR1.
        if(getActivity() != null)
        {
            //call in foreground
            ParseEventsTask task = new ParseEventsTask(
                    this);
            SharedPreferences prefs = getActivity().getSharedPreferences(
                    "shared_preferences", Context.MODE_PRIVATE);

            Gson gson = new Gson();
            HomeObject object = new HomeObject();
            String id = prefs.getString("user_id", "");
            object.setUserID(id);
            String request = gson.toJson(object);
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request, id);
            else
                task.execute(request);
        }
    }

    //ASYNC TASK
    public static class ParseEventsTask extends AsyncTask<String, Void, List<PlaceEvents>>{

        WeakReference<WorkerFragment> weak;
        public ParseEventsTask(WorkerFragment fragment)
        {
            weak = new WeakReference<>(fragment);
        }

        /**
         * POSTs the body and on HTTP 200 parses Event[] and groups events by place: each event
         * joins the first group whose first event is under 5 m away, else it starts a group. A
         * non-200 status or any exception returns null.
         */
        @Override
        protected List<PlaceEvents> doInBackground(String... params) {

            HttpURLConnection urlConnection = null;
            String body = params[0];
            String s = params[1];
            StringBuilder sb = new StringBuilder();
            String sendUrl = Constants.getGET_EVENTS_URL();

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

                //WRITE
                OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
                out.write(body); //write the JSON
                out.close();

                //READ RESPONSE
                int httpResult = urlConnection.getResponseCode();
                if (httpResult == HttpURLConnection.HTTP_OK){
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();

                    Utils.Log("###getEvents: " + sb.toString());

                    //parse events
                    Gson gson = new Gson();
                    String response = sb.toString();
                    Event[] resp = gson.fromJson(response, Event[].class);

                    //group events by place
                    List<PlaceEvents> events = new ArrayList<PlaceEvents>();
                    for (Event event : resp) {
                        boolean added = false;
                        for (int j = 0; j < events.size(); j++) {
                            List<Event> listEvents = events.get(j).getListEvents();
                            //try find place
                            try{
                                Event ev = listEvents.get(0);
                                //check near
                                Location loc1 = new Location("");
                                loc1.setLatitude(ev.getLoc().getLat());
                                loc1.setLongitude(ev.getLoc().getLng());
                                Location loc2 = new Location("");
                                loc2.setLatitude(event.getLoc().getLat());
                                loc2.setLongitude(event.getLoc().getLng());
                                // 5 m is far tighter than the 100 m used for shouts, so only
                                // events at practically the same point share a group; as there,
                                // only a group's first event is compared.
                                if(loc1.distanceTo(loc2) < 5){
                                    listEvents.add(event);
                                    added = true;
                                    break;
                                }
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }

                        if(!added){
                            PlaceEvents pe = new PlaceEvents();
                            List<Event> listEv = new ArrayList<Event>();
                            listEv.add(event);
                            pe.setListEvents(listEv);
                            events.add(pe);
                        }
                    }
                    return events;

                }else{
                    Utils.Log("###getEvents error: " + urlConnection.getResponseMessage());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }finally{
                if(urlConnection != null)
                    urlConnection.disconnect();
            }
            return null;
        }

        /**
         * A null result, from any failure, is dropped without notice to the user.
         */
        @Override
        protected void onPostExecute(List<PlaceEvents> result) {
            WorkerFragment f = weak.get();
            if(f != null && f.getActivity() != null){
                MainActivity act = (MainActivity)f.getActivity();
                if(result != null){
                    act.addEvents(result);
                }
            }
        }
    }
///////////////////////////////////////////////////////////////////////////////////////////
// EVENTI MIEI
//////////////////////////////////////////////////////////////////////////////////////////

public void getMyEvents(){
    // Same body as getEvents, but the task gets no extra id parameter.
    if(getActivity() != null)
    {
        //call in foreground
        ParseMyEventsTask task = new ParseMyEventsTask(this);
        SharedPreferences prefs = getActivity().getSharedPreferences(
                "shared_preferences", Context.MODE_PRIVATE);

        Gson gson = new Gson();
        HomeObject object = new HomeObject();
        object.setUserID(prefs.getString("user_id", ""));
        String request = gson.toJson(object);
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        else
            task.execute(request);
    }
}

    //ASYNC TASK
    public static class ParseMyEventsTask extends AsyncTask<String, Void, List<Event>>{

        WeakReference<WorkerFragment> weak;
        public ParseMyEventsTask(WorkerFragment fragment)
        {
            weak = new WeakReference<>(fragment);
        }

        /**
         * POSTs the body and on HTTP 200 returns the parsed events as a flat list; a non-200
         * status or an exception returns null.
         */
        @Override
        protected List<Event> doInBackground(String... params) {

            HttpURLConnection urlConnection = null;
            String body = params[0];
            StringBuilder sb = new StringBuilder();
            String sendUrl = Constants.getGET_MY_EVENTS_URL();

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

                //WRITE
                OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
                out.write(body); //write the JSON
                out.close();

                //READ RESPONSE
                int httpResult = urlConnection.getResponseCode();
                if (httpResult == HttpURLConnection.HTTP_OK){
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();

                    Utils.Log("###getMyEvents: " + sb.toString());

                    //parse events
                    Gson gson = new Gson();
                    String response = sb.toString();
                    Event[] resp = gson.fromJson(response, Event[].class);
                    // A copy: the "mine" tab adds to this list. A body that parses to null makes
                    // asList throw inside the try, and the task returns null.
                    return new ArrayList<Event>(Arrays.asList(resp));

                }else{
                    Utils.Log("###getMyEvents error: " + urlConnection.getResponseMessage());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }finally{
                if(urlConnection != null)
                    urlConnection.disconnect();
            }
            return null;
        }

        /**
         * Only a non-null list reaches the activity; failures end silently.
         */
        @Override
        protected void onPostExecute(List<Event> result) {
            WorkerFragment f = weak.get();
            if(f != null && f.getActivity() != null){
                MainActivity act = (MainActivity)f.getActivity();
                if(result != null){
                    act.addMyEvents(result);
                }
            }
        }
    }

    /**
     * The reply is a number: -1 means the check-in was refused, and any other value is shown in
     * likeTxt, for example "12" sets the text to 12. A non-numeric reply throws and shows the
     * generic error instead.
     */
    public void likeEvent(final CheckinEventRequest req, final TextView likeTxt){
        StringRequest getRequest = new StringRequest(Request.Method.POST,
                Constants.getCHECKIN_EVENT_URL(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // display response
                        Utils.Log("###likeEvents response: " + response);
                        try{
                            MainActivity act = (MainActivity)getActivity();
                            if(act != null){
                                int value = Integer.valueOf(response);
                                if(value == -1){
                                    Toast.makeText(act.getApplicationContext(), R.string.like_event_error,
                                            Toast.LENGTH_LONG).show();
                                }else{
                                    likeTxt.setText(response);
                                    Toast.makeText(act.getApplicationContext(), R.string.add_poll_ok,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }catch(Exception e){
                            MainActivity act = (MainActivity)getActivity();
                            if(act != null){
                                Toast.makeText(act.getApplicationContext(), R.string.like_event_generic_error,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Utils.Log("###likeEvents error: " + error.toString());
                        // Network or server errors show the generic error while the fragment is
                        // attached.
                        if (getActivity() != null) {
                            MainActivity act = (MainActivity)getActivity();
                            if(act != null){
                                Toast.makeText(act.getApplicationContext(), R.string.like_event_generic_error,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
        )
        {
            // The body is req serialized by Gson.
            @Override
            public byte[] getBody() throws AuthFailureError {
                byte[] body = "".getBytes();
                Gson gson = new Gson();
                try {
                    String request = gson.toJson(req);
                    body = request.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return body;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        getRequest.setRetryPolicy(Utils.getDefaultPolicy());
        getRequest.setShouldCache(false);
        // add it to the RequestQueue
        mQueue.add(getRequest);
    }
/////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Required by android.location.LocationListener; provider state is only checked once, in
     * initializeLocation.
     */
    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Uploads an image for a shout as a multipart request with the form field shoutID and the
     * image part named shoutImage. Both outcomes clear the uploading flag in Constants; a failure
     * passes shoutId, f and image back to the activity, and a success passes nulls.
     */
    public void sendShoutBitmap(final String shoutId, final File f, final Bitmap image ){
        Map<String, String> stringMap = new HashMap<>();
        stringMap.put("shoutID", shoutId);
        DemoMultipartRequest multipart = new DemoMultipartRequest(Constants.getUPLOAD_SHOUT_IMAGE_URL(),
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Utils.Log("Send image error: " + error.getMessage());
                        Constants.setUploadingShout(false);
                        // The HTTP status is logged only when the server answered.
                        if(error.networkResponse != null)
                            Utils.Log("Send image error: " + error.networkResponse.statusCode);
                        MainActivity activity = (MainActivity) getActivity();
                        if(activity != null)
                            activity.sendImageCompleted(false, shoutId, f, image);
                    }
                }, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Utils.Log("Send image: " + response);
                Constants.setUploadingShout(false);
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null)
                    activity.sendImageCompleted(true, null, null, null);
            }
        }, f, "shoutImage", stringMap, image, getActivity().getApplicationContext());
        multipart.setShouldCache(false);
        multipart.setRetryPolicy(Utils.getDefaultPolicy());
        mQueue.add(multipart);
    }

}//END CLASS
