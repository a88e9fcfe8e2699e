package it.quanoto.app.shout;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.UnsupportedEncodingException;

import it.quanoto.app.DemoApplication;
import it.quanoto.app.R;
import it.quanoto.app.utils.Constants;
import it.quanoto.app.utils.LifecycleManager;
import it.quanoto.app.utils.RealPathUtil;
import it.quanoto.app.utils.UtilIntentService;
import it.quanoto.app.utils.Utils;

/**
 * Writes a new shout at the position given in "lat"/"lon". A picked photo is uploaded after the
 * shout exists, by UtilIntentService, since the upload needs the new shout id.
 */
public class ShoutActivity extends AppCompatActivity {

    private EditText shoutText;
    private ImageView shoutPhoto;
    private String photoPath;
    private String cameraPath;
    private boolean fromGallery;
    private ProgressDialog progress;
    private RequestQueue mQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shout_activity);
        setTitle(R.string.shout_new_title);

        Tracker mTracker = ((DemoApplication) getApplication()).getDefaultTracker();
        mTracker.setScreenName(Constants.INVIO_SHOUT_SCREEN);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        mQueue = Volley.newRequestQueue(getApplicationContext());
        shoutText = (EditText) findViewById(R.id.shoutText);
        shoutPhoto = (ImageView) findViewById(R.id.shoutPhoto);
        shoutPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder adb = new AlertDialog.Builder(ShoutActivity.this);
                adb.setItems(R.array.group_image, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 is the camera, as in the group screens; any other is the gallery.
                        if (which == 0) {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            cameraPath = Environment.getExternalStorageDirectory() + "/Foto_" + System.currentTimeMillis() + ".jpg";
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraPath)));
                            startActivityForResult(intent, 0);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.setType("image/*");
                            startActivityForResult(intent, 1);
                        }
                    }
                });
                adb.show();
            }
        });
        findViewById(R.id.sendShout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendShout();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            try {
                String path;
                if (requestCode == 0) {
                    path = cameraPath;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(getApplicationContext(), data.getData())) {
                    path = RealPathUtil.getRealPathFromURI_API19(getApplicationContext(), data.getData());
                } else {
                    path = RealPathUtil.getRealPathFromURI_API11to18(getApplicationContext(), data.getData());
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 4;
                shoutPhoto.setImageBitmap(BitmapFactory.decodeFile(path, options));
                photoPath = path;
                fromGallery = requestCode != 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void sendShout() {
        final String text = shoutText.getText().toString();
        // Same rule as the edit dialog of the detail screen: 1 to 100 characters.
        if (text.length() == 0 || text.length() > 100) {
            Toast.makeText(getApplicationContext(), R.string.shout_error_length, Toast.LENGTH_LONG).show();
            return;
        }
        if (!getIntent().hasExtra("lat")) {
            Toast.makeText(getApplicationContext(), R.string.location_not_available, Toast.LENGTH_LONG).show();
            return;
        }
        final JSONObject body = new JSONObject();
        try {
            body.put("userID", getSharedPreferences("shared_preferences", Context.MODE_PRIVATE).getString("user_id", ""));
            body.put("description", text);
            body.put("lat", getIntent().getDoubleExtra("lat", 0));
            body.put("lng", getIntent().getDoubleExtra("lon", 0));
            body.put("duration", Constants.SHOUT_DURATION);
            body.put("anonymous", ((CheckBox) findViewById(R.id.shoutAnonymous)).isChecked());
            body.put("isshoutimage", photoPath != null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        progress = ProgressDialog.show(this, null, getString(R.string.request_loading));
        StringRequest request = new StringRequest(Request.Method.POST, Constants.getSEND_SHOUT_URL(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progress.dismiss();
                // The reply is the id of the new shout, possibly quoted.
                String shoutId = response == null ? "" : response.replaceAll("\"", "").trim();
                if (shoutId.length() == 0) {
                    Toast.makeText(getApplicationContext(), R.string.operation_ko, Toast.LENGTH_LONG).show();
                    return;
                }
                Tracker mTracker = ((DemoApplication) getApplication()).getDefaultTracker();
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Azione").setAction(Constants.ACTION_SHOUT).build());
                if (photoPath != null) {
                    Constants.setUploadingShout(true);
                    Intent intent = new Intent(getApplicationContext(), UtilIntentService.class);
                    intent.setAction(UtilIntentService.ACTION_SEND_IMAGE);
                    intent.putExtra(UtilIntentService.PATH_EXTRA, photoPath);
                    intent.putExtra(UtilIntentService.FROM_GALLERY_EXTRA, fromGallery);
                    intent.putExtra(UtilIntentService.SHOUT_ID_EXTRA, shoutId);
                    startService(intent);
                }
                setResult(RESULT_OK);
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progress.dismiss();
                Utils.Log("###addShout error: " + error.toString());
                Toast.makeText(getApplicationContext(), R.string.operation_ko, Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return body.toString().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    return "".getBytes();
                }
            }
        };
        request.setRetryPolicy(Utils.getDefaultPolicy());
        request.setShouldCache(false);
        mQueue.add(request);
    }

    @Override
    protected void onStart() {
        LifecycleManager.onActivityStarted(getApplicationContext());
        super.onStart();
    }

    @Override
    protected void onStop() {
        LifecycleManager.onActivityStopped(getApplicationContext());
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mQueue.stop();
        super.onDestroy();
    }
}
