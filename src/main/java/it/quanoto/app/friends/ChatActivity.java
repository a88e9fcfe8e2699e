/*
 * Shows one friend group's chat, passing the group to ChatFragment through its arguments and
 * forwarding local broadcasts for that group to it while the screen is in the foreground. While
 * resumed it stores the group id under "current_group" in shared preferences and removes it on
 * pause. The toolbar menu sends a drin through the fragment.
 */
package it.quanoto.app.friends;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;

import it.quanoto.app.MainActivity;
import it.quanoto.app.R;
import it.quanoto.app.beans.FriendGroup;
import it.quanoto.app.beans.Message;

/**
 * The chat of one friend group (extra "group"). It extends MainActivity because ChatFragment casts
 * its host to it; MainActivity sets up its map only for its own class.
 */
public class ChatActivity extends MainActivity {
	private FriendGroup group;
	private ChatFragment fragment;

	/**
	 * Compares the broadcast's "groupID" with this group's id; messages for other groups are
	 * ignored.
	 */
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			if (group.getId().equals(intent.getStringExtra("groupID"))) fragment.receivedMessage((Message) intent.getSerializableExtra("message"));
		}
	};

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_activity);
		// The extra is required: the title, the fragment arguments and the receiver all read this
		// group.
		group = (FriendGroup) getIntent().getSerializableExtra("group");
		setTitle(group.getName());
		fragment = (ChatFragment) getSupportFragmentManager().findFragmentById(R.id.chatContainer);
		// Only on first creation; a restored fragment keeps the arguments it was given then.
		if (fragment == null) {
			fragment = new ChatFragment();
			final Bundle args = new Bundle();
			args.putSerializable("group", group);
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(R.id.chatContainer, fragment).commit();
		}
	}

	@Override protected void onResume() {
		super.onResume();
		// GcmIntentService hands messages of the open group to the screen instead of notifying.
		getSharedPreferences("shared_preferences", MODE_PRIVATE).edit().putString("current_group", group.getId()).apply();
		// Registered in onResume and removed in onPause, so the screen takes messages only while
		// visible, the same span in which "current_group" is set.
		LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("chat_message_received"));
	}

	@Override protected void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
		getSharedPreferences("shared_preferences", MODE_PRIVATE).edit().remove("current_group").apply();
		super.onPause();
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.chat, menu);
		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.sendDrin) {
			fragment.sendDrin();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
