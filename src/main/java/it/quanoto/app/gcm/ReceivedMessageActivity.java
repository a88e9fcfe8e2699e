package it.quanoto.app.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import it.quanoto.app.MainActivity;
import it.quanoto.app.SplashScreen;

/**
 * Activity with no layout, reached from notifications. It forwards the notification extras to the
 * app and then finishes.
 */
public class ReceivedMessageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		doWork(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		doWork(intent);
	}

	/**
	 * lancia MainActivity (o SplashScreen se l'app non e' attiva) passandole i dati del messaggio ricevuto
	 * @param intentReceived intent ricevuta
	 */
	private void doWork(Intent intentReceived) {
        SharedPreferences prefs = getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
        boolean appActive = prefs.getBoolean("app_active", false);

        Intent appIntent = null;
        // If the app is active, MainActivity is brought forward with CLEAR_TOP. Otherwise the
        // SplashScreen starts in a new task.
        if(appActive) {
            appIntent = new Intent(getApplicationContext(), MainActivity.class);
            appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            appIntent = new Intent(getApplicationContext(), SplashScreen.class);
            appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // When the new-group flag is set, the message extra is not forwarded.
        if(intentReceived.getBooleanExtra(GcmIntentService.TYPE_NEW_GROUP,false)) {
            appIntent.putExtra(GcmIntentService.TYPE_NEW_GROUP, true);
            appIntent.putExtra("name", intentReceived.getStringExtra("name"));
        } else if(intentReceived.getSerializableExtra("message") != null)
            appIntent.putExtra("message", intentReceived.getSerializableExtra("message"));
        if(intentReceived.getStringExtra("groupID") != null)
            appIntent.putExtra("groupID", intentReceived.getStringExtra("groupID"));
        if(intentReceived.getStringExtra("shoutID") != null)
            appIntent.putExtra("shoutID", intentReceived.getStringExtra("shoutID"));
        if(intentReceived.getStringExtra("eventID") != null)
            appIntent.putExtra("eventID", intentReceived.getStringExtra("eventID"));
        // Boolean flags are always forwarded and default to false.
        appIntent.putExtra("shoutcomment", intentReceived.getBooleanExtra("shoutcomment", false));
        appIntent.putExtra(GcmIntentService.TYPE_TOP_SHOUT, intentReceived.getBooleanExtra(GcmIntentService.TYPE_TOP_SHOUT, false));
        appIntent.putExtra(GcmIntentService.TYPE_NEW_SHOUT, intentReceived.getBooleanExtra(GcmIntentService.TYPE_NEW_SHOUT, false));
        appIntent.putExtra(GcmIntentService.TYPE_NEW_EVENT, intentReceived.getBooleanExtra(GcmIntentService.TYPE_NEW_EVENT, false));
        startActivity(appIntent);

        // Finishing keeps this activity out of the back stack.
        ReceivedMessageActivity.this.finish();
	}
}
