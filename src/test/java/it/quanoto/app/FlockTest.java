/*
 * Robolectric tests for the flock chat screen, run end to end against a server through AppDriver.
 * Each test first calls openChat, which places another user at its own latitude, seeds that user's
 * messages, signs this device's user in at the same spot and opens the chat from the map's button.
 * The fields openChat sets are later read by serverMessages, so checks can see the flock from the
 * other user's side. Tests then act through views, pushed GCM intents or the server, and wait for
 * the outcome.
 */
package it.quanoto.app;

import static it.quanoto.app.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.rockerhieu.emojicon.emoji.Emojicon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import androidx.test.platform.app.InstrumentationRegistry;

import it.quanoto.app.flocks.MyFlockActivity;
import it.quanoto.app.gcm.GcmIntentService;
import it.quanoto.app.utils.Constants;

@RunWith(RobolectricTestRunner.class)
public class FlockTest {

	/**
	 * Set by openChat: the other user's id and the flock id returned for his position.
	 * serverMessages reads that flock as him, and a test may repoint flockId at a different flock.
	 */
	private String bob, flockId;

	/** Bob (another phone) stands at lat; this device's user joins him there and opens the flock chat from the map. */
	private MyFlockActivity openChat(String tel, double lat, int bobMessages) {
		// Both numbers come from the caller's suffix, with a trailing 1 for the other user and a
		// trailing 2 for this device's user, so each test registers its own pair.
		bob = AppDriver.registerUser("+39331" + tel + "1", "bob");
		flockId = AppDriver.setPosition(bob, lat, 10.0);
		// Messages are posted in order m1..mN, so with 25 the oldest is m1 and the newest is m25.
		for (int i = 1; i <= bobMessages; i++)
			AppDriver.post("/sendFlockMessage", "{\"userID\":\"" + bob + "\",\"flockID\":\"" + flockId + "\",\"message\":\"m" + i + "\"}");
		AppDriver.newSignedInUser("+39331" + tel + "2", "anna");
		final MainActivity main = AppDriver.startMain(lat, 10.0);
		final View button = main.findViewById(R.id.openFlockWall);
		AppDriver.waitFor(() -> button.getVisibility() == View.VISIBLE);
		button.performClick();
		final MyFlockActivity chat = AppDriver.follow(main, MyFlockActivity.class);
		// The chat has loaded once its waiting view is gone; the clock then advances a further
		// 1500 ms before the chat is returned.
		AppDriver.waitFor(() -> chat.findViewById(R.id.flock_waiting).getVisibility() == View.GONE);
		AppDriver.advance(1500);
		return chat;
	}

	private static ListView list(MyFlockActivity chat) {
		return (ListView) chat.findViewById(R.id.flock_listview);
	}

	/** The row the list shows for a message, as its adapter draws it. */
	private static View row(MyFlockActivity chat, int position) {
		ListView l = list(chat);
		// Draws the row fresh through the adapter with no recycled view, so it works for positions
		// the ListView has not laid out.
		return l.getAdapter().getView(position, null, l);
	}

	private void send(MyFlockActivity chat, String message) {
		((EditText) chat.findViewById(R.id.flockMessage)).setText(message);
		chat.findViewById(R.id.sendFlockMessage).performClick();
		// Advances 1000 ms after the click so the send can start before the caller checks
		// anything.
		AppDriver.advance(1000);
	}

	private String serverMessages() {
		// Reads page 1 (size 20) as the other user, so a match proves the message reached the
		// flock and not only this screen.
		return AppDriver.post("/getFlockMessages", "{\"userID\":\"" + bob + "\",\"flockID\":\"" + flockId + "\",\"page\":1,\"pageSize\":20}");
	}

	@Test
	public void flockmatesChatAndSeeEachOther() {
		MyFlockActivity chat = openChat("0001", 50.0, 1);
		View first = row(chat, 0);
		assertEquals("m1", text(first, R.id.text));
		assertEquals("bob", text(first, R.id.name));

		View strip = chat.findViewById(R.id.usersLayout);
		AppDriver.waitFor(() -> strip.getVisibility() == View.VISIBLE);
		// Two participants: the other user and this device's user.
		assertEquals(chat.getString(R.string.flock_participants, 2), text(strip, R.id.participants));
		ViewPager pager = (ViewPager) chat.findViewById(R.id.usersInfoPager);
		View page = pager.getChildAt(0);
		String names = text(page, R.id.name1) + "," + text(page, R.id.name2);
		// The strip's first page holds both names, in either order.
		assertTrue(names, names.equals("anna,bob") || names.equals("bob,anna"));

		send(chat, "ciao bob, www.example.org");
		// Bob's phone gets the message with its sender's name.
		AppDriver.waitFor(() -> serverMessages().contains("\"username\":\"anna\",\"text\":\"ciao bob, www.example.org\""));
		TextView mine = (TextView) row(chat, 1).findViewById(R.id.mytext);
		assertEquals("ciao bob, www.example.org", mine.getText().toString());
		// The link in the message can be followed.
		ClickableSpan[] links = ((Spanned) mine.getText()).getSpans(0, mine.length(), ClickableSpan.class);
		// Exactly one clickable span is expected, covering the web address in the text.
		assertEquals(1, links.length);
		links[0].onClick(mine);
		// Clicking the span starts an activity whose data is that address with an http scheme
		// added.
		assertEquals("http://www.example.org", shadowOf(chat.getApplication()).getNextStartedActivity().getDataString());
	}

	@Test
	public void pullingDownLoadsTheOlderPage() {
		final MyFlockActivity chat = openChat("0002", 50.01, 25);
		final ListView l = list(chat);
		// With a page size of 20, the first load of m1..m25 holds the newest 20 (m6..m25), with
		// the oldest on top.
		assertEquals(20, l.getAdapter().getCount());
		assertEquals("m6", text(row(chat, 0), R.id.text));
		// Scrolls to the top first; the drag then pulls down 350 px, from y 50 to y 400.
		l.setSelection(0);
		AppDriver.advance(100);
		AppDriver.drag(l, 100, 50, 100, 400);
		// The older page adds m1..m5, giving 25 rows.
		AppDriver.waitFor(() -> l.getAdapter().getCount() == 25);
		assertEquals("m1", text(row(chat, 0), R.id.text));
	}

	@Test
	public void aFailedPullCanBeTriedAgain() {
		final MyFlockActivity chat = openChat("0005", 50.04, 25);
		// A message pushed with no send time, then one of the user's own.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", "FlockChat")
				.putExtra("message", "senza ora").putExtra("userID", bob).putExtra("groupid", flockId).putExtra("groupname", "bob");
		// Delivers the push straight through the service's handleIntent, as a GCM receive would.
		Robolectric.buildIntentService(GcmIntentService.class, push).create().handleIntent();
		send(chat, "ciao");
		AppDriver.advance(1000);
		// Before any pull the list holds 22 rows: 20 from the server, the pushed one and the sent
		// one.
		final ListView l = list(chat);
		l.setSelection(0);
		AppDriver.advance(100);

		// The network is down for the first pull.
		String url = Constants.BASE_SERVER_URL;
		Constants.BASE_SERVER_URL = "http://127.0.0.1:1";
		// This pull fails while the server URL points elsewhere; the error toast is awaited before
		// the URL is restored.
		AppDriver.drag(l, 100, 50, 100, 400);
		AppDriver.waitFor(() -> chat.getString(R.string.get_message_error).equals(ShadowToast.getTextOfLatestToast()));
		Constants.BASE_SERVER_URL = url;
		AppDriver.advance(100);
		// A failed pull leaves the send button enabled.
		assertTrue(chat.findViewById(R.id.sendFlockMessage).isEnabled());

		AppDriver.drag(l, 100, 50, 100, 400);
		// More than 22 rows means the retry brought the older page, so m1 heads the list.
		AppDriver.waitFor(() -> l.getAdapter().getCount() > 22);
		assertEquals("m1", text(row(chat, 0), R.id.text));
	}

	@Test
	public void newFlockNoticeKeepsTheShownChatUntilUpdate() {
		MyFlockActivity chat = openChat("0006", 50.05, 0);
		// A second flock is made by placing a new user at another latitude; its id is what the new
		// intent hands the chat.
		String other = AppDriver.setPosition(AppDriver.registerUser("+3933100063", "carlo"), 51.0, 10.0);
		// The map hands the chat the user's new flock.
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(chat,
				new Intent(chat, MyFlockActivity.class).putExtra("flockId", other));
		// The notice is shown, but the chat keeps the old flock: the next message still lands
		// there, as serverMessages (still on the old flockId) shows.
		assertEquals(View.VISIBLE, chat.findViewById(R.id.newFlockLayout).getVisibility());
		send(chat, "ancora qui");
		AppDriver.waitFor(() -> serverMessages().contains("ancora qui"));

		// Updated: the chat is the new flock's.
		chat.findViewById(R.id.update_button).performClick();
		AppDriver.waitFor(() -> chat.findViewById(R.id.flock_waiting).getVisibility() == View.GONE);
		send(chat, "nuovo");
		// Repointed only after the send, so that serverMessages reads the new flock.
		flockId = other;
		AppDriver.waitFor(() -> serverMessages().contains("nuovo"));
	}

	@Test
	public void emojiFromTheKeyboardGoesIntoTheMessage() {
		MyFlockActivity chat = openChat("0003", 50.02, 0);
		EditText et = (EditText) chat.findViewById(R.id.flockMessage);
		et.requestFocus();
		et.setText("hey ");
		// The cursor sits after the 4 characters of "hey ", so the emoji is inserted at the end.
		et.setSelection(4);
		GridView grid = AppDriver.openEmojis(chat.getParentLayout(), chat.findViewById(R.id.switch_flock_keyboard));
		Emojicon e = (Emojicon) grid.getItemAtPosition(0);
		// Clicks the first grid cell, using a freshly drawn view.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		assertEquals("hey " + e.getEmoji(), et.getText().toString());

		send(chat, et.getText().toString());
		AppDriver.waitFor(() -> serverMessages().contains("hey " + e.getEmoji()));
	}

	@Test
	public void flockMessagePushedWhileOpenIsShownAtOnce() {
		final MyFlockActivity chat = openChat("0004", 50.03, 0);
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", "FlockChat")
				.putExtra("message", "sei qui?").putExtra("userID", bob).putExtra("groupid", flockId)
				.putExtra("groupname", "bob").putExtra("senddatetime", "2030-01-01T10:00:00.000Z");
		// Pushed with an explicit send time while the chat is open; 100 ms later it is the only
		// row of an otherwise empty chat.
		Robolectric.buildIntentService(GcmIntentService.class, push).create().handleIntent();
		AppDriver.advance(100);
		assertEquals(1, list(chat).getAdapter().getCount());
		View r = row(chat, 0);
		assertEquals("sei qui?", text(r, R.id.text));
		assertEquals("bob", text(r, R.id.name));
	}
}
