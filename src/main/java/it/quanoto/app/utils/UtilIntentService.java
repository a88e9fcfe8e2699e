/*
 * Runs background jobs delivered as Intents: refreshing the server base URL, reporting the device
 * position and uploading a shout image. onHandleIntent dispatches on the action. The position and
 * upload jobs finish later, in Volley callbacks and location listeners that call closeConnection
 * and stopLocation. The position flow checks a last known network fix, sends it through
 * controlLocation when enough time or distance has passed, listens for fresh fixes for up to 60
 * seconds, then reschedules itself with Utils.setAlert. Last sent coordinates, time and sequence
 * live in the "shared_preferences" file, which LifecycleManager also writes.
 */
package it.quanoto.app.utils;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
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
import com.google.gson.Gson;

import it.quanoto.app.R;
import it.quanoto.app.beans.PositionObject;
import it.quanoto.app.network.DemoMultipartRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class UtilIntentService extends IntentService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener, android.location.LocationListener {

    /**
     * Sent by LifecycleManager when the app goes to the background; it triggers the base URL
     * download.
     */
    public static final String ACTION_DOWNLOAD_CONFIG = "it.quanoto.app.utils.action.DOWNLOAD_CONFIG";

    public static final String ACTION_SEND_POSITION = "it.quanoto.app.utils.action.SEND_POSITION";

    public static final String ACTION_SEND_IMAGE = "it.quanoto.app.utils.action.SEND_IMAGE";

    /**
     * Local broadcast that ends an image upload. SUCCESS_EXTRA gives the outcome, and on failure
     * the shout id, gallery flag and path are echoed back so a receiver has everything needed to
     * send again.
     */
    public static final String ACTION_SEND_COMPLETED = "it.quanoto.app.utils.action.SEND_COMPLETED";

    public static final String SUCCESS_EXTRA = "success";

    public static final String FROM_GALLERY_EXTRA = "fromGallery";

    public static final String SHOUT_ID_EXTRA = "shoutId";

    public static final String PATH_EXTRA = "path";

    /**
     * Replaced by a new Volley queue on each send; closeConnection stops whichever queue was
     * created last.
     */
    private RequestQueue mQueue;

    /**
     * Set by controlLocation and read later by the request body and by SendPositionListener, so
     * they must be set before a send is dispatched.
     */
    private double lat, lon;

    /**
     * Non-null only when the Play services path was taken; stopLocation uses this to choose which
     * updates to remove.
     */
    GoogleApiClient mClient;

    LocationRequest mLocationRequest;

    LocationManager mLocationManager;


    public UtilIntentService() {
        super("UtilIntentService");
    }

    /**
     * Null intents and unknown actions are ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_DOWNLOAD_CONFIG.equals(action)) {
                handleActionDownload();
            } else if (ACTION_SEND_POSITION.equals(action)) {
                handleSendPosition();
            } else if(ACTION_SEND_IMAGE.equals(action)) {
                String path = intent.getStringExtra(PATH_EXTRA);
                boolean fromGallery = intent.getBooleanExtra(FROM_GALLERY_EXTRA, false);
                String shoutId = intent.getStringExtra(SHOUT_ID_EXTRA);
                handleSendImage(path, fromGallery, shoutId);
            }
        }
    }

    /**
     * Decodes the image at path, rotates it according to its EXIF orientation, shrinks large
     * images, writes the result as JPEG named after the shout id and posts it as a multipart
     * request. Gallery images are decoded at full size, while others are first subsampled
     * according to file size.
     */
    private void handleSendImage(final String path, final boolean fromGallery, final String shoutId) {
        Bitmap bitmap = null;
        FileOutputStream out = null;
        final String filename;
        final File f;
        Matrix mtx = null;

        if (fromGallery) {
            try {

                Uri uri = Uri.fromFile(new File(path));
                bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
                int rotate = 0;
                try {
                    ExifInterface exif = new ExifInterface(path);
                    int orientation = exif.getAttributeInt(
                            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                        rotate = 90;
                    else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                        rotate = 180;
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                        rotate = 270;
                    }

                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                // rotate is only ever 0, 90, 180 or 270, so a matrix exists only for a real
                // rotation; Utils.resizeBitmap applies it later.
                if (rotate > 1) {
                    mtx = new Matrix();
                    mtx.postRotate(rotate);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            File file = new File(path);
            long fileDim = file.length();
            int rotate = 0;
            try {
                ExifInterface exif = new ExifInterface(path);
                int orientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                    rotate = 90;
                else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    rotate = 180;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    rotate = 270;
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            if (rotate > 1) {
                mtx = new Matrix();
                mtx.postRotate(rotate);
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Keeps the decoded size independent of screen density, so the byte count below
            // depends only on the file.
            options.inScaled = false;
            // files over 1 MB are decoded at half resolution
            if(fileDim > 1024L * 1024L) {
                // A sample size of 2 keeps one pixel in four, so for example a 4000x3000 photo
                // decodes as 2000x1500.
                options.inSampleSize = 2;
            }
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(),options);
        }
        int bitmapByteCount = 0;
        if (bitmap != null) {
            // Memory size is taken per API level: before HONEYCOMB_MR1 it is estimated as
            // width*height*4, then getByteCount is used, and from KITKAT getAllocationByteCount;
            // e.g. 2000x1500 gives 12,000,000 bytes.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
                bitmapByteCount = bitmap.getWidth() * bitmap.getHeight() * 4;
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                bitmapByteCount = bitmap.getByteCount();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                bitmapByteCount = bitmap.getAllocationByteCount();
            }
        }
        // bitmaps over 1.5 MB in memory are halved in both dimensions
        if (bitmapByteCount > 1536 * 1024) {
            // The limit is 1,572,864 bytes, so the 12,000,000-byte example becomes 1000x750,
            // rotated if a matrix was set.
            bitmap = Utils.resizeBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, mtx);
        } else if (bitmapByteCount > 0) {
            // Smaller bitmaps keep their size but still pass through resizeBitmap so the rotation
            // is applied; a count of 0 (no bitmap decoded) skips both calls.
            bitmap = Utils.resizeBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), mtx);
        }
        // The same shout id always maps to the same file name, so a new upload for it overwrites
        // the earlier file.
        filename = Environment.getExternalStorageDirectory() + "/" + shoutId + ".jpg";
        f = new File(filename);
        try {
            out = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Throwable ignore) {
            }
        }
        Map<String, String> stringMap = new HashMap<>();
        stringMap.put("shoutID", shoutId);
        // Both listeners clear the uploading flag, show a toast, broadcast ACTION_SEND_COMPLETED
        // and stop the queue; only the error path adds the original inputs to the broadcast.
        DemoMultipartRequest multipartRequest = new DemoMultipartRequest(Constants.getUPLOAD_SHOUT_IMAGE_URL(),
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Utils.Log("Send image error: " + error.getMessage());
                        Constants.setUploadingShout(false);
                        Toast.makeText(getApplicationContext(), R.string.image_shout_error_service, Toast.LENGTH_LONG).show();
                        if (error.networkResponse != null) {
                            Utils.Log("Send image error: " + error.networkResponse.statusCode);
                        }
                        Intent intent = new Intent(ACTION_SEND_COMPLETED);
                        intent.putExtra(SUCCESS_EXTRA,false);
                        intent.putExtra(SHOUT_ID_EXTRA,shoutId);
                        intent.putExtra(FROM_GALLERY_EXTRA,fromGallery);
                        intent.putExtra(PATH_EXTRA,path);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        closeConnection();
                    }
                }, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Utils.Log("Send image: " + response);
                Constants.setUploadingShout(false);
                Toast.makeText(getApplicationContext(), getString(R.string.uploading_image_completed), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(ACTION_SEND_COMPLETED);
                intent.putExtra(SUCCESS_EXTRA,true);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                closeConnection();
            }
        }, f, "shoutImage", stringMap, bitmap, getApplicationContext());
        multipartRequest.setShouldCache(false);
        multipartRequest.setRetryPolicy(Utils.getDefaultPolicy());
        // A new queue is created and stored before the request is added, so the callbacks'
        // closeConnection stops this queue.
        mQueue = Volley.newRequestQueue(getApplicationContext());
        mQueue.add(multipartRequest);
    }

    /**
     * Fetches the base server URL with a blocking GET on the worker thread. On HTTP 200 the body
     * is stored as base_url in preferences and in Constants.BASE_SERVER_URL. Other statuses and
     * exceptions leave both unchanged and are only logged, and the elapsed time is logged in every
     * case.
     */
    private void handleActionDownload() {
        Utils.Log("###getBaseUrl start request");
        String sendUrl = "http://api.config-host.example/getBaseUrl";
        HttpURLConnection urlConnection = null;
        long start = System.currentTimeMillis();
        try {

            URL url = new URL(sendUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setUseCaches(false);

            urlConnection.setConnectTimeout(Constants.TIMEOUT);
            urlConnection.setReadTimeout(Constants.TIMEOUT);

            urlConnection.connect();

            int httpResult = urlConnection.getResponseCode();
            StringBuilder sb = new StringBuilder();
            if (httpResult == HttpURLConnection.HTTP_OK) {
                InputStream is = urlConnection.getInputStream();
                byte[] buffer = new byte[1024];
                int n = 0;
                // Reads 1 KB chunks until the stream ends; each chunk is turned into a String on
                // its own with the default charset.
                while ((n = is.read(buffer, 0, buffer.length)) > 0) {
                    sb.append(new String(buffer, 0, n));
                }
                is.close();
                String baseUrl = sb.toString();
                Utils.Log("###getBaseUrl: "+baseUrl);
                SharedPreferences sharedPreferences = getSharedPreferences("shared_preferences", MODE_PRIVATE);
                sharedPreferences.edit().putString("base_url", baseUrl).apply();
                // The in-memory value lets later requests in this process use the new URL without
                // rereading preferences.
                Constants.BASE_SERVER_URL = baseUrl;
            } else {
                Utils.Log("###getBaseUrl: "+urlConnection.getResponseMessage());
            }


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            long end = System.currentTimeMillis();
            Utils.Log("###getBaseUrl: "+(end-start));
            if (urlConnection != null)
                urlConnection.disconnect();
        }

    }

    /**
     * Handles both outcomes of a position POST. It holds the service through a WeakReference so a
     * pending request does not keep the service alive. Both outcomes stop the service's current
     * queue if the service is still reachable, and only success updates the stored position.
     */
    public static class SendPositionListener implements Response.Listener<String>, Response.ErrorListener {

        WeakReference<UtilIntentService> weak;

        private Context context;

        private int seqNumber;

        private long uniqueID;

        public SendPositionListener(UtilIntentService receiver, Context context, int seqNumber, long uniqueID) {
            weak = new WeakReference<>(receiver);
            this.context = context;
            this.seqNumber = seqNumber;
            this.uniqueID = uniqueID;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Utils.Log("###SendPosition error: " + error.toString());
            UtilIntentService rec = weak.get();
            if (rec != null)
                rec.closeConnection();
        }

        @Override
        public void onResponse(String response) {
            Utils.Log("###SendPosition response: " + response);
            UtilIntentService rec = weak.get();
            if (rec != null)
                rec.closeConnection();
            try {
                // The stored sequence is the constructor value plus one; sendPosition passes 0, so
                // each successful send stores 1 until LifecycleManager resets it to 0.
                seqNumber++;
                SharedPreferences sharedPreferences = context.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = sharedPreferences.edit();
                edit.putInt("send_pos_sequence", seqNumber);
                // These are the coordinates that were placed in the request body, so the next
                // distance check compares against the last position actually sent.
                edit.putFloat("last_lat", (float) rec.lat);
                edit.putFloat("last_lon", (float) rec.lon);
                edit.putLong("last_sending_time", System.currentTimeMillis());
                edit.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Works only for a logged-in user. It first evaluates the last known network-provider fix,
     * then requests fresh updates. Above GINGERBREAD_MR1 it uses the fused provider through
     * GoogleApiClient; otherwise it uses LocationManager with a 5 s and 50 m threshold.
     */
    private void handleSendPosition() {
        Utils.Log("###Intent service - handleSendPosition");
        SharedPreferences sharedPreferences = getSharedPreferences("shared_preferences", MODE_PRIVATE);
        String userID = sharedPreferences.getString("user_id", null);
        if (userID != null) {
            mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            try {
                Location loc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                // loc may be null; controlLocation then falls back to the stored coordinates.
                controlLocation(loc, sharedPreferences);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                    mClient = new GoogleApiClient.Builder(getApplicationContext())
                            .addApi(LocationServices.API)
                            .addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this)
                            .build();
                    mLocationRequest = LocationRequest.create();
                    mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                    mLocationRequest.setInterval(5000);
                    mLocationRequest.setFastestInterval(1000);
                    mClient.connect();
                } else {
                    //Request location updates:
                    mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 50, this);
                }
                // Posted to the main looper so the 60-second cut-off still runs after
                // onHandleIntent returns, even if onLocationChanged has already stopped the
                // updates.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopLocation();
                    }
                }, 60000);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Placed outside the try, so the next run is scheduled even if location setup throws.
            Utils.setAlert(getApplicationContext(), Constants.UPDATE_POSITION_PERIOD, false);
        }
    }

    /**
     * Chooses the coordinates to send and decides whether to send now. Without a fix the stored
     * last coordinates are used, and only the time rule can trigger a send. With no stored data
     * the old point is 0,0 and lastTime is 0, so elapsed time equals the full epoch time.
     */
    private void controlLocation(Location loc, SharedPreferences sharedPreferences) {

        double oldLat = sharedPreferences.getFloat("last_lat", 0);
        double oldLon = sharedPreferences.getFloat("last_lon", 0);
        long lastTime = sharedPreferences.getLong("last_sending_time", 0);
        lat = loc != null ? loc.getLatitude() : oldLat;
        lon = loc != null ? loc.getLongitude() : oldLon;

        Location oldLocation = new Location("temp");
        oldLocation.setLatitude(oldLat);
        oldLocation.setLongitude(oldLon);

        // The distance rule applies only to a real fix; e.g. a fix 80 m from the last sent point
        // triggers a send even if little time has passed.
        long now = System.currentTimeMillis();

        // send after 30 minutes or a move of more than 50 meters
        if (now - lastTime > Constants.UPDATE_POSITION_MAX_INTERVAL || (loc != null && loc.distanceTo(oldLocation) > 50.0F)) {
            sendPosition(getApplicationContext());
            Utils.Log("###ControlLocationReceiver: sending");
        } else {
            Utils.Log("###ControlLocationReceiver: no sending");
        }

    }
    /**
     * Removes whichever listener was registered. LocationManager updates are removed when no
     * client was built; fused updates are removed only while the client is connected, which is
     * followed by a disconnect.
     */
    private void stopLocation() {
        try {
            if (mClient == null) {
                mLocationManager.removeUpdates(this);
            } else {
                if (mClient.isConnected()) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(mClient, this);
                    mClient.disconnect();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the current lat and lon as JSON. Volley calls getBody when it dispatches the request,
     * so the body uses the field values at that moment. The user id is sent as an empty string if
     * none is stored.
     */
    public void sendPosition(final Context context) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
        long uniqueID = System.currentTimeMillis();
        SendPositionListener listener = new SendPositionListener(this, context, 0, uniqueID);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.getSET_POSITION_URL(), listener, listener) {

            @Override
            public byte[] getBody() throws AuthFailureError {

                Gson gson = new Gson();

                PositionObject object = new PositionObject();
                // The battery level is always sent as 50.
                object.setBatLevel(50);

                object.setLat(lat);
                object.setLng(lon);
                object.setUserID(sharedPreferences.getString("user_id", ""));

                byte[] body = null;
                try {
                    body = gson.toJson(object).getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    body = "".getBytes();
                }


                return body;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }

        };
        stringRequest.setRetryPolicy(Utils.getDefaultPolicy());
        stringRequest.setShouldCache(false);
        // A new queue per call replaces mQueue, so the listener's closeConnection stops this queue
        // rather than an earlier one.
        mQueue = Volley.newRequestQueue(context);
        mQueue.add(stringRequest);
    }

    /**
     * Stops the queue created most recently by sendPosition or handleSendImage; the Volley
     * callbacks call it after each response.
     */
    public void closeConnection() {
        //Volley closing
        mQueue.stop();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Fused updates can only be requested after the client connects, using balanced accuracy, a 5
     * s interval and a 1 s fastest interval.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        Utils.Log("###ControlLocationReceiver: onConnected");
        LocationServices.FusedLocationApi.requestLocationUpdates(mClient, mLocationRequest, this);

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * The first non-null fix from either provider reruns the send decision and then ends
     * listening, before the 60-second cut-off.
     */
    @Override
    public void onLocationChanged(Location location) {
        Utils.Log("###ControlLocationReceiver: onLocationChanged");
        if (location != null) {
            SharedPreferences sharedPref = getSharedPreferences("shared_preferences", MODE_PRIVATE);
            controlLocation(location, sharedPref);
            stopLocation();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
