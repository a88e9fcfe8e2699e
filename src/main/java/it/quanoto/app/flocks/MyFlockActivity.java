/*
 * Hosts the flock chat fragment, reusing it after a recreation, and hands it local
 * "chat_message_received" broadcasts whose "groupID" matches the current flock. A new intent can
 * switch the flock in place, and the fragment then reloads for the new id. A screen view is sent
 * to analytics on each onCreate, and start and stop are reported to LifecycleManager before the
 * base calls.
 */
package it.quanoto.app.flocks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.quanoto.app.DemoApplication;
import it.quanoto.app.R;
import it.quanoto.app.beans.FlockMessage;
import it.quanoto.app.utils.Constants;
import it.quanoto.app.utils.LifecycleManager;

/**
 * Flock chat screen: hosts FlockFragment for the flock in the "flockId" extra.
 */
public class MyFlockActivity extends AppCompatActivity {

	private FlockFragment fragment;
	private String flockId;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so messages are still delivered while
	 * the screen is stopped.
	 */
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only messages of the flock shown here go into the chat.
			if (flockId != null && flockId.equals(intent.getStringExtra("groupID"))) {
				fragment.receivedMessage((FlockMessage) intent.getSerializableExtra("message"));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_flock_activity);
		setTitle(R.string.my_flock_title);

		Tracker mTracker = ((DemoApplication) getApplication()).getDefaultTracker();
		mTracker.setScreenName(Constants.CHAT_FLOCK_SCREEN);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		// Null when the extra is missing; the receiver then drops every message.
		flockId = getIntent().getStringExtra("flockId");
		// After a configuration change the fragment manager restores the old fragment, so a new
		// one is added only on first creation and two chats never overlap.
		fragment = (FlockFragment) getSupportFragmentManager().findFragmentById(R.id.flockContainer);
		if (fragment == null) {
			fragment = new FlockFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.flockContainer, fragment).commit();
		}
		// The emoji key shows only once the fragment watches the keyboard height.
		fragment.checkKeyboardHeight(getParentLayout());

		LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("chat_message_received"));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		String newId = intent.getStringExtra("flockId");
		// A null or unchanged id keeps the current chat; only a different flock makes the fragment
		// switch.
		if (newId != null && !newId.equals(flockId)) {
			flockId = newId;
			fragment.handleNewFlock(newId);
		}
	}

	public View getParentLayout() {
		return findViewById(R.id.flockMain);
	}

	@Override
	protected void onStart() {
		LifecycleManager.onActivityStarted(getApplicationContext());
		super.onStart();
	}

	@Override
	protected void onPause() {
		// Hides the soft keyboard whenever the screen leaves the foreground.
		fragment.closeKeyboard();
		super.onPause();
	}

	@Override
	protected void onStop() {
		LifecycleManager.onActivityStopped(getApplicationContext());
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
		super.onDestroy();
	}
}
