/*
 * Shows a gradient splash, checks Google Play services and routes the user one second later.
 * Without a stored user id or a completed account, it starts the config download service and opens
 * the wizard. Otherwise it checks storage permissions and opens MainActivity, forwarding the
 * launch intent's extras. The delayed task is posted on the Handler h, which onDestroy clears, and
 * the result of a Play services error dialog comes back through onActivityResult.
 */
package it.quanoto.app;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Window;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import it.quanoto.app.firstconfig.NewWizardActivity;
import it.quanoto.app.utils.UtilIntentService;

public class SplashScreen extends FragmentActivity{

	/**
	 * Request code given to the Play services error dialog; onActivityResult closes the splash
	 * whenever a result with this code arrives, whatever the outcome.
	 */
	private final static int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

	private final static int PERMISSION_REQUEST_EXTERNAL_STORAGE = 3;

	private Handler h;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.splash);
		
		// Radial gradient from the parsed colour at the centre to the theme colour, with a radius
		// of half the screen width in pixels.
		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
		        new int[] {Color.parseColor("#4721a3a9"),getResources().getColor(R.color.main_theme_color)});
		
		
		gradient.setGradientType(GradientDrawable.RADIAL_GRADIENT);
		gradient.setGradientRadius(getResources().getDisplayMetrics().widthPixels/2);

		findViewById(R.id.layout).setBackgroundDrawable(gradient);
		
        // If Play services are unavailable, nothing is scheduled and the splash stays behind the
        // error dialog, or closes when there is no dialog.
        if (servicesConnected()) {
        	
        	h = new Handler();
        	// Routing runs on the main thread one second after creation, and only when
        	// servicesConnected returned true.
        	h.postDelayed(new Runnable() {
				
				@Override
				public void run() {
		        		
		        		SharedPreferences prefs = getSharedPreferences("shared_preferences", MODE_PRIVATE);
		        		
		        		String userid = prefs.getString("user_id",null);
		        		
		        		// A missing user id or an unset "account_completed" flag sends the user to
		        		// the wizard, and the config download is started alongside it.
		        		if(userid == null || !prefs.getBoolean("account_completed", false)){
		        			

		        			Intent intentService = new Intent(getApplicationContext(), UtilIntentService.class);
		        			intentService.setAction("it.quanoto.app.utils.action.DOWNLOAD_CONFIG");
		        			startService(intentService);
		        			
			        		Intent wizardIntent = new Intent(getApplicationContext(), NewWizardActivity.class);
			        		
			        		// "account_not_completed" is set only when an id already exists.
			        		// "wait_code" is forwarded as stored, false when absent.
			        		if(userid!=null)
			        			wizardIntent.putExtra("account_not_completed", true);
			        		
			        		wizardIntent.putExtra("wait_code", prefs.getBoolean("wait_code", false));
			        		
			        		startActivity(wizardIntent);
			        		finish();
			        		
		        		}else{

		        			// A completed account reaches MainActivity only through
		        			// checkPermissions.
		        			checkPermissions();

		        		}
		        	

				}
			}, 1000);
        	
        }
	}

	@Override
	protected void onDestroy() {
		// A splash recreated within the first second posts its own start; this one's must not run too.
		if (h != null)
			h.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private void checkPermissions() {



		// Below Jelly Bean the read permission counts as granted and only write is checked.
		int readPermission = PackageManager.PERMISSION_GRANTED;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
		}

		int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);


		// When both are granted the app goes straight on; otherwise the answer to the request
		// arrives in onRequestPermissionsResult.
		if(writePermission == PackageManager.PERMISSION_GRANTED && readPermission == PackageManager.PERMISSION_GRANTED){
			launchMainActivity();
		} else {
			String[] permissions;

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

				permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE};
			} else {

				permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
			}
			ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_EXTERNAL_STORAGE);
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

		// Continue to the main screen whether or not the permissions were granted
		switch(requestCode) {
			case PERMISSION_REQUEST_EXTERNAL_STORAGE: {
				launchMainActivity();
				break;
			}
		}


	}
	
	private void launchMainActivity() {

		// The three ids are copied only when present. The other extras are always copied, with
		// false as the default for each flag, so name and message may be passed as null.
		String groupID = getIntent().getStringExtra("groupID");
		String shoutID = getIntent().getStringExtra("shoutID");
		String eventID = getIntent().getStringExtra("eventID");

		Intent intent = new Intent(getApplicationContext(), MainActivity.class);

		if(groupID!=null)
			intent.putExtra("groupID", groupID);

		if(shoutID!=null)
			intent.putExtra("shoutID", shoutID);

		if(eventID!=null)
			intent.putExtra("eventID", eventID);

		intent.putExtra("name", getIntent().getStringExtra("name"));
		intent.putExtra("message", getIntent().getSerializableExtra("message"));
		intent.putExtra("AddInGroup", getIntent().getBooleanExtra("AddInGroup", false));
		intent.putExtra("shoutcomment", getIntent().getBooleanExtra("shoutcomment", false));
		intent.putExtra("topshout", getIntent().getBooleanExtra("topshout", false));
		intent.putExtra("newshout", getIntent().getBooleanExtra("newshout", false));
		intent.putExtra("eventproximity", getIntent().getBooleanExtra("eventproximity", false));
		startActivity(intent);
		finish();

	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CONNECTION_FAILURE_RESOLUTION_REQUEST:
                finish();
                break;
            default:
        }
    }
	
	/**
	 * Returns true only on SUCCESS. Otherwise it shows the resolution dialog when Play services
	 * provide one, and else closes the splash.
	 */
	private boolean servicesConnected() {
        int resultCode =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (ConnectionResult.SUCCESS == resultCode) {
            Log.d("Location Updates", "Google Play services is available.");
            return true;
        } else {
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                    CONNECTION_FAILURE_RESOLUTION_REQUEST);
            if (errorDialog != null) {
                ErrorDialogFragment errorFragment = new ErrorDialogFragment();
                errorFragment.setDialog(errorDialog);
                errorFragment.show(getSupportFragmentManager(), "Location Updates");
            } else {
                finish();
            }
            return false;
        }
    }
	
	/**
	 * Lets the fragment manager show a Play services dialog; setDialog must be called before show.
	 */
	public static class ErrorDialogFragment extends DialogFragment {
        // Holds the error dialog to show
        private Dialog mDialog;
        
        /**
         * The framework needs a public no-argument constructor to recreate the fragment.
         */
        public ErrorDialogFragment() {
            super();
            mDialog = null;
        }
        
        public void setDialog(Dialog dialog) {
            mDialog = dialog;
        }
        
        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Rebuilt after a configuration change it has no dialog; the recreated splash shows its own.
            if (mDialog == null)
                setShowsDialog(false);
            return mDialog;
        }
    }

}
