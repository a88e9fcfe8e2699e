/*
 * Drives the app's GCM push handling from broadcast to screen under Robolectric. Each test seeds
 * users, shouts or groups through AppDriver, fires a RECEIVE broadcast and runs the
 * GcmIntentService that the broadcast starts, then checks the posted notification's id, title and
 * text. A tap goes through ReceivedMessageActivity. The intent it starts reaches a running
 * MainActivity through onNewIntent, or goes through SplashScreen when the app is closed, and the
 * tests assert which screen and extras come out. Other checks cover pushes that post nothing, and
 * the in-app notification list with the map's badge.
 */
package it.quanoto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import it.quanoto.app.beans.PlaceEvents;
import it.quanoto.app.beans.ShoutResponse;
import it.quanoto.app.event.EventDetailActivity;
import it.quanoto.app.flocks.MyFlockActivity;
import it.quanoto.app.friends.ChatActivity;
import it.quanoto.app.gcm.GcmIntentService;
import it.quanoto.app.gcm.ReceivedMessageActivity;
import it.quanoto.app.shout.ShoutDetailActivity;
import it.quanoto.app.shout.TopShoutActivity;

/** Pushes delivered as the GCM service delivers them, their notifications, and the notification list. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The RECEIVE broadcast with the message's extras; the service the receiver starts is run as the system would. */
	private static void push(String type, String from, String groupid, String groupname, String message) {
		// Grants the SEND permission that the GCM broadcast is guarded by, so a receiver requiring
		// it gets the broadcast.
		shadowOf(app()).grantPermissions("com.google.android.c2dm.permission.SEND");
		// groupid, groupname and message go in as given, so callers pass null for the fields a
		// push type does not use.
		app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("it.quanoto.app")
				.putExtra("type", type).putExtra("userID", from).putExtra("groupid", groupid)
				.putExtra("groupname", groupname).putExtra("message", message)
				.putExtra("senddatetime", "2026-12-17T10:00:00.000Z"));
		// Broadcasts are queued on the main looper, and idling it delivers this one so its service
		// start is recorded.
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedService removes the intent from the shadow's queue. A service left over
		// from an earlier step would come out here instead and fail the class check below.
		Intent service = shadowOf(app()).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
		// Robolectric does not run started services by itself, so the intent service is built with
		// the captured intent and handleIntent runs its work synchronously on the test thread.
		Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
	}

	private static NotificationManager nm() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * String.valueOf turns the possibly styled CharSequence extras into plain Strings so they can
	 * equal the expected strings; a missing extra becomes "null" and fails the comparison.
	 */
	private static Notification shown(int id, String title, String text) {
		Notification n = shadowOf(nm()).getNotification(id);
		assertNotNull("no notification " + id, n);
		assertEquals(title, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertEquals(text, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		return n;
	}

	/** The system starts the notification's intent; returns what ReceivedMessageActivity started. */
	private static Intent tap(Notification n) {
		// The PendingIntent's saved intent is what the system would deliver on a tap, so the
		// router is launched with exactly that.
		Activity router = AppDriver.launch(ReceivedMessageActivity.class, shadowOf(n.contentIntent).getSavedIntent());
		// The router only forwards: it must finish itself once it has started the next screen.
		assertTrue(router.isFinishing());
		return shadowOf(router).getNextStartedActivity();
	}

	/** App open: the running map (singleTop) gets the intent; returns the screen it starts. */
	private static Intent openInMap(MainActivity main, Intent tapped) {
		assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
		// CLEAR_TOP, together with the map's singleTop launch, means the intent goes to the
		// existing map, which the next line does by calling onNewIntent directly.
		assertTrue((tapped.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		main.onNewIntent(tapped);
		return started(main);
	}

	/** App closed: the splash starts the map with the extras handed on. */
	private static MainActivity openThroughSplash(Intent tapped) {
		assertEquals(SplashScreen.class.getName(), tapped.getComponent().getClassName());
		// The splash is given permissions and a position at (52, 10), and the clock is moved 1000
		// ms so its delayed step can run before following into the map.
		AppDriver.grantPermissions();
		AppDriver.setLocation(52, 10);
		SplashScreen splash = AppDriver.launch(SplashScreen.class, tapped);
		AppDriver.advance(1000);
		return AppDriver.follow(splash, MainActivity.class);
	}

	private static Intent started(final Activity from) {
		// The next screen may start only after background work, so this polls with peek, which
		// does not consume the intent, and then takes it.
		AppDriver.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		return shadowOf(from).getNextStartedActivity();
	}

	private static void assertScreen(Class<?> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	@SuppressWarnings("unchecked")
	private static void assertShout(String id, Intent detail) {
		assertEquals(ShoutDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The detail screen gets a serialized List<ShoutResponse> under shout_list_extra; only the
		// first element's id is compared.
		assertEquals(id, ((List<ShoutResponse>) detail.getSerializableExtra("shout_list_extra")).get(0).get_id());
	}

	@Test
	public void shoutAndEventPushesNotifyAndOpenTheirScreenWithTheAppOpen() {
		String me = AppDriver.newSignedInUser("+3933120001", "ada");
		String other = AppDriver.registerUser("+3933120002", "bea");
		String shout = AppDriver.addShout(me, "Push me", 52.0003, 10.0);
		MainActivity main = AppDriver.startMain(52, 10);
		String appName = app().getString(R.string.app_name);

		// Rows are push type, expected notification id and expected text resource. The three
		// comment-style types share id 1986, so each replaces the one before, while newshout posts
		// under 1987.
		Object[][] cases = {{"shoutcomment", 1986, R.string.notification_shout_comment},
				{"shoutpool", 1986, R.string.notification_shout_poll},
				{"shoutcommentfollow", 1986, R.string.notification_shout_follow},
				{"newshout", 1987, R.string.notification_new_shout}};
		for (Object[] c : cases) {
			// For shout pushes the groupid field carries the shout id.
			push((String) c[0], other, shout, null, null);
			// Each case runs the whole chain: posted notification, tap through the router,
			// delivery to the open map, and the screen the map starts.
			Intent detail = openInMap(main, tap(shown((Integer) c[1], appName, app().getString((Integer) c[2]))));
			assertShout(shout, detail);
		}

		push("topshout", other, shout, null, null);
		assertScreen(TopShoutActivity.class, openInMap(main, tap(shown(1988, appName, app().getString(R.string.notification_top_shout)))));

		// Here groupid carries an event id, which comes back as the first event of a PlaceEvents
		// object under the same shout_list_extra key.
		push("eventproximity", other, "ev12fair", null, null);
		Intent event = openInMap(main, tap(shown(1989, appName, app().getString(R.string.notification_new_event))));
		assertScreen(EventDetailActivity.class, event);
		assertEquals("ev12fair", ((PlaceEvents) event.getSerializableExtra("shout_list_extra")).getListEvents().get(0).get_id());

		// The user's own message coming back shows nothing.
		nm().cancelAll();
		// Both pushes name the signed-in user as sender; cancelAll above means any notification
		// seen afterwards came from them.
		push("shoutcomment", me, shout, null, null);
		push("CHAT", me, "g1", "Runners", "mine");
		assertTrue(shadowOf(nm()).getAllNotifications().isEmpty());
	}

	@Test
	public void groupPushesWhileClosedOpenTheGroupChatAndReachTheOpenChat() {
		String me = AppDriver.newSignedInUser("+3933120011", "cleo");
		String other = AppDriver.registerUser("+3933120012", "dino");
		String group = AppDriver.group(other, "Runners", me);
		AppDriver.startApp();

		push("AddInGroup", other, group, "Runners", null);
		// AddInGroup posts under 1985 with the group name as its title.
		Notification added = shown(1985, "Runners", app().getString(R.string.notification_add_group));
		push("CHAT", other, group, "Runners", "Run at six?");
		push("DRIN", other, group, "Runners", null);
		// The CHAT and DRIN pushes share NOTIFICATION_ID, and the expected text joins the
		// one-message string with the drin string formatted for a count of 1, so one notification
		// shows both.
		Notification chat = shown(GcmIntentService.NOTIFICATION_ID, "Runners", app().getString(R.string.notification_message_1)
				+ " " + app().getString(R.string.notification_message_drin, 1));

		// Closed: the splash hands on the group and its name.
		MainActivity main = openThroughSplash(tap(added));
		// The toast names the group the user was added to, read from the extras the splash handed
		// on.
		assertEquals(app().getString(R.string.main_added_to_group, "Runners"), ShadowToast.getTextOfLatestToast());
		Intent open = started(main);
		assertScreen(ChatActivity.class, open);
		// The chat screen receives the group as a serialized FriendGroup under "group".
		assertEquals(group, ((it.quanoto.app.beans.FriendGroup) open.getSerializableExtra("group")).getId());

		// Open: the map hands the chat message on to the group's chat.
		open = openInMap(main, tap(chat));
		assertScreen(ChatActivity.class, open);
		final ChatActivity chatScreen = AppDriver.launch(ChatActivity.class, open);
		final ListView list = (ListView) chatScreen.findViewById(R.id.pull_to_refresh_listview);
		AppDriver.waitFor(() -> list.getAdapter() != null);
		// The row count before the push is kept so the wait below can expect exactly one more.
		final int before = list.getAdapter().getCount();

		// A message to the open chat goes to it, not to a notification.
		nm().cancelAll();
		push("CHAT", other, group, "Runners", "On my way");
		// The message reaches the open ChatActivity's list, and the empty notification list shows
		// nothing was posted for it.
		AppDriver.waitFor(() -> list.getAdapter().getCount() == before + 1);
		assertTrue(shadowOf(nm()).getAllNotifications().isEmpty());
	}

	@Test
	public void flockPushWhileClosedOpensTheFlockChatAndOnTheMapShowsInTheStrip() {
		AppDriver.newSignedInUser("+3933120021", "ezio");
		String other = AppDriver.registerUser("+3933120022", "fede");
		// The other user is placed about 0.0001 degrees from the map's point.
		AppDriver.setPosition(other, 52.0001, 10.0);
		AppDriver.startApp();
		push("FlockChat", other, "flock12", "fede", "Anyone for coffee?");
		// Flock pushes post under 1984 with the flock title rather than the sender's name.
		Notification n = shown(1984, app().getString(R.string.my_flock_title), app().getString(R.string.notification_message_1));

		final MainActivity main = openThroughSplash(tap(n));
		Intent chat = started(main);
		assertScreen(MyFlockActivity.class, chat);
		assertEquals("flock12", chat.getStringExtra("flockId"));

		// With the map showing the user's own flock, its messages show in the strip above the map.
		AppDriver.waitFor(() -> main.getMyFlock() != null && main.getMyFlock().equals(AppDriver.prefs().getString("current_flock", null)));
		nm().cancelAll();
		push("FlockChat", other, main.getMyFlock(), "fede", "Here by the fountain");
		// Idling runs whatever the push posted to the main thread before the strip is inspected.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(nm()).getAllNotifications().isEmpty());
		assertEquals(View.VISIBLE, main.findViewById(R.id.chatFlockMessageLayout).getVisibility());
		assertEquals("Here by the fountain", ((TextView) main.findViewById(R.id.flockmessagetext)).getText().toString());

		// The flock chat left open and the app sent Home: the next message comes as a notification.
		main.findViewById(R.id.openFlockWall).performClick();
		// The flock wall is left on top and the app sent Home, so no screen of the app is showing
		// for the next push.
		AppDriver.home(main, AppDriver.follow(main, MyFlockActivity.class));
		// Screens opened above may have started services; clearing them lets push take this push's
		// service.
		shadowOf(app()).clearStartedServices();
		push("FlockChat", other, main.getMyFlock(), "fede", "Still there?");
		// The ticker carries the message text itself.
		assertEquals("Still there?", String.valueOf(shadowOf(nm()).getNotification(1984).tickerText));
	}

	@Test
	public void commentOnTheUsersShoutShowsInTheListAndBadgeUntilRead() {
		String me = AppDriver.newSignedInUser("+3933120031", "gaia");
		String other = AppDriver.registerUser("+3933120032", "ivo");
		String shout = AppDriver.addShout(me, "Who comes?", 52.0003, 10.0);
		// The comment is posted straight to the server before the map starts, so the badge shows
		// it on first load.
		AppDriver.post("/sendShoutMessage", "{\"userID\":\"" + other + "\",\"shoutID\":\"" + shout + "\",\"Message\":\"Me!\"}");
		final MainActivity main = AppDriver.startMain(52, 10);
		final TextView badge = (TextView) main.findViewById(R.id.notifCount);
		AppDriver.waitFor(() -> badge.getVisibility() == View.VISIBLE);
		assertEquals("1", badge.getText().toString());

		main.findViewById(R.id.notifLayout).performClick();
		// The intent is peeked, not taken, and kept for handing the list's result back below.
		Intent listIntent = shadowOf(main).peekNextStartedActivity();
		NotificationActivity list = AppDriver.follow(main, NotificationActivity.class);
		ListView rows = (ListView) list.findViewById(R.id.notificationList);
		// Lays out the list's rows so getChildAt returns views.
		shadowOf(rows).populateItems();
		assertEquals(1, rows.getCount());
		assertEquals(app().getString(R.string.comment_shout_notif_txt),
				((TextView) rows.getChildAt(0).findViewById(R.id.notifText)).getText().toString());

		// Choosing it opens the shout.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		assertEquals(NotificationActivity.NOTIF_SELECTED, shadowOf(list).getResultCode());
		// The list only sets a result; it is handed to the map with the original request intent,
		// as the system does when the list finishes.
		shadowOf(main).receiveResult(listIntent, NotificationActivity.NOTIF_SELECTED, shadowOf(list).getResultIntent());
		assertShout(shout, started(main));

		// Mark all as read through the screen's own menu; back on the map, the badge is gone.
		main.findViewById(R.id.notifLayout).performClick();
		list = AppDriver.follow(main, NotificationActivity.class);
		RoboMenu menu = new RoboMenu(list);
		list.onCreateOptionsMenu(menu);
		// Runs the first item of the list screen's own options menu, which marks all as read.
		list.onOptionsItemSelected(menu.getItem(0));
		AppDriver.back(list);
		main.onPause();
		// The map is paused and resumed as on returning to it, after which the badge must be
		// hidden.
		main.onResume();
		assertEquals(View.GONE, badge.getVisibility());
	}
}
