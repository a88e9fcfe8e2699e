/*
 * Robolectric tests for friend groups: finding friends from the device's contacts, creating a
 * group with a photo, the group's page (members, position sharing, notifications, leaving), the
 * group chat, friends' pins on the map, and request threads. Each test registers users on the
 * server through AppDriver, signs this device's user in and starts the main screen at its own
 * latitude. It then works through views, dialogs and menus and checks the server's JSON with Gson.
 * Network failures are produced by pointing Constants.BASE_SERVER_URL elsewhere for a while and
 * then restoring it.
 */
package it.quanoto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidmapsextensions.Marker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import it.quanoto.app.beans.Friend;
import it.quanoto.app.friends.ChatActivity;
import it.quanoto.app.friends.FriendGroupActivity;
import it.quanoto.app.friends.NewGroupActivity;
import it.quanoto.app.menufragments.DemoFragment;
import it.quanoto.app.utils.Constants;

@RunWith(RobolectricTestRunner.class)
public class GroupTest {

	/** Registers this phone's user (number base+"1") and two others whose books hold it; the device's contacts list them and a number nobody registered. */
	static String[] users(String base) {
		// Both other users are registered before this user signs in, and each then adds this
		// user's number to his address book, so the server can relate them.
		String b = AppDriver.registerUser(base + "2", "bruno"), c = AppDriver.registerUser(base + "3", "carlo");
		String a = AppDriver.newSignedInUser(base + "1", "anna");
		for (String id : new String[] {b, c})
			AppDriver.post("/addAddressBook", "{\"userID\":\"" + id + "\",\"addressBook\":[{\"tel\":\"" + base + "1\"}]}");
		// The device's contacts, as the contacts provider's phone rows (a loader watches them).
		RoboCursor book = new RoboCursor() {
			@Override
			public void registerContentObserver(ContentObserver observer) {
			}

			@Override
			public void unregisterContentObserver(ContentObserver observer) {
			}
		};
		book.setColumnNames(Arrays.asList(Phone.DISPLAY_NAME, Phone.NUMBER));
		// For a base ending in 010, Bruno's row is named "Bruno 010" and its number drops the
		// leading prefix and gains a space, so the app must match a differently written number.
		// Carlo's number is written as registered, and the third row's number belongs to nobody.
		book.setResults(new Object[][] {{"Bruno " + base.substring(7), base.substring(3, 7) + " " + base.substring(7) + "2"},
				{"Carlo " + base.substring(7), base + "3"}, {"Nessuno", base + "9"}});
		// Any query of the phone URI through the app's resolver now gets this cursor.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(Phone.CONTENT_URI, book);
		return new String[] {a, b, c};
	}

	static JsonArray array(String path, String body) {
		return JsonParser.parseString(AppDriver.post(path, body)).getAsJsonArray();
	}

	/**
	 * Scans the user's groups by name; it returns null if none matches, and the first match when
	 * names repeat.
	 */
	static JsonObject groupOf(String user, String name) {
		for (JsonElement g : array("/getFriendsGroups", "{\"userID\":\"" + user + "\"}"))
			if (name.equals(g.getAsJsonObject().get("name").getAsString()))
				return g.getAsJsonObject();
		return null;
	}

	static List<String> names(List<Friend> friends) {
		List<String> out = new ArrayList<>();
		for (Friend f : friends)
			out.add(f.getName());
		return out;
	}

	static View row(ListView list, String text) {
		return row(list, R.id.userName, text);
	}

	/** The list's laid-out row whose view id reads text, or null. */
	static View row(ListView list, int id, String text) {
		// Advances 100 ms before looking, and scans only the rows currently laid out, so a row
		// scrolled off screen is not found.
		AppDriver.advance(100);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(id);
			if (name != null && text.contentEquals(name.getText()))
				return list.getChildAt(i);
		}
		return null;
	}

	/** The photo picked for the group (blue), not the placeholder. */
	static boolean blue(ImageView image) {
		Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
		int centre = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
		// In the ARGB centre pixel the low byte is blue and bits 16-23 are red. Each must lie
		// within 24 of the 0xcc and 0x33 of the colour painted in the test, which leaves room for
		// JPEG loss.
		return Math.abs((centre & 0xff) - 0xcc) < 24 && Math.abs((centre >> 16 & 0xff) - 0x33) < 24;
	}

	static ListView groupList(MainActivity main) {
		return (ListView) main.findViewById(R.id.groupListView);
	}

	/** Taps the chat button of the group's row in the map's group list and opens its chat. */
	static ChatActivity openChat(MainActivity main, String group) {
		// Throws a NullPointerException if the group's row is not laid out.
		row(groupList(main), group).findViewById(R.id.chatImg).performClick();
		return AppDriver.follow(main, ChatActivity.class);
	}

	static void confirm(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.advance(100);
	}

	@Test
	public void contactsFindFriendsAndAGroupIsCreatedShownChangedAndLeft() throws Exception {
		final String[] id = users("+393311010");
		final MainActivity main = AppDriver.startMain(51.01, 10.0);
		// Waits both for the contacts to have become friends and for the new-group button to show.
		AppDriver.waitFor(() -> names(main.getFriendList()).contains("Carlo 010") && main.findViewById(R.id.newGroupBtn).getVisibility() == View.VISIBLE);
		// The contacts upload: friends named as in the book; the number nobody registered is no friend.
		for (Friend f : main.getFriendList())
			if (f.getName().endsWith("010"))
				assertEquals(f.getName().startsWith("Bruno") ? id[1] : id[2], f.getUserID());
		assertTrue(names(main.getFriendList()).contains("Bruno 010"));
		assertFalse(names(main.getFriendList()).contains("Nessuno"));
		main.findViewById(R.id.newGroupBtn).performClick();
		AppDriver.advance(1000);
		final NewGroupActivity create = AppDriver.follow(main, NewGroupActivity.class);
		ListView friends = (ListView) create.findViewById(R.id.listView1);
		AppDriver.waitFor(() -> row(friends, "Bruno 010") != null);

		// Refused without a name, then without a friend.
		AppDriver.menu(create, R.id.confirm);
		assertEquals(create.getString(R.string.new_group_no_name), ShadowToast.getTextOfLatestToast());
		((EditText) create.findViewById(R.id.editText1)).setText("Amici");
		AppDriver.menu(create, R.id.confirm);
		assertEquals(create.getString(R.string.new_group_no_friend), ShadowToast.getTextOfLatestToast());
		// Neither refusal closes the screen.
		assertFalse(create.isFinishing());

		// The gallery's part: a photo in the media store, picked.
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DISPLAY_NAME, "group.jpg");
		row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// The insert yields a content Uri. Its DATA column gives the file path where the bitmap is
		// then written as JPEG, so the picked image has bytes to read.
		Uri picked = create.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		// This is the colour blue() later looks for in the group row.
		bitmap.eraseColor(0xff3366cc);
		File file;
		try (Cursor c = create.getContentResolver().query(picked, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
			c.moveToFirst();
			file = new File(c.getString(0));
		}
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		create.findViewById(R.id.button1).performClick();
		// The second entry of the image dialog starts an activity for a result; the result is then
		// delivered carrying the inserted image's Uri.
		AppDriver.clickItem((AlertDialog) ShadowDialog.getLatestDialog(), create.getResources().getStringArray(R.array.group_image)[1]);
		Intent pick = shadowOf(create).getNextStartedActivityForResult().intent;
		shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

		// Only Bruno is checked, so the group must hold one friend.
		row(friends, "Bruno 010").findViewById(R.id.friendCheck).performClick();
		AppDriver.menu(create, R.id.confirm);
		AppDriver.waitFor(create::isFinishing);
		AppDriver.returnTo(create, main);
		// Read back from Bruno's side: the group lists one friend, and its image is served under
		// the group id.
		final JsonObject made = groupOf(id[1], "Amici");
		final String gid = made.get("_id").getAsString();
		assertEquals(1, made.getAsJsonArray("friends").size());
		assertTrue(AppDriver.get("/groupimage/" + gid + ".jpg") != null);

		// The list row with the uploaded photo instead of the placeholder.
		final ListView groups = groupList(main);
		AppDriver.waitFor(() -> blue((ImageView) row(groups, "Amici").findViewById(R.id.userPhoto)));

		// The group's page: add Carlo, hide my position, mute it, leave it.
		View r = row(groups, "Amici");
		// Clicks the item by its adapter position through the shadow, which opens the group's
		// page.
		shadowOf(groups).performItemClick(groups.getPositionForView(r));
		final FriendGroupActivity page = AppDriver.follow(main, FriendGroupActivity.class);
		AppDriver.menu(page, R.id.addFriend);
		AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
		AppDriver.waitFor(() -> row(add.getListView(), "Carlo 010") != null);
		row(add.getListView(), "Carlo 010").findViewById(R.id.friendCheck).performClick();
		confirm(add);
		AppDriver.waitFor(() -> groupOf(id[2], "Amici") != null);
		// Carlo now belongs to the group on the server, and the page's list shows two entries.
		AppDriver.waitFor(() -> ((ListView) page.findViewById(R.id.friendList)).getAdapter().getCount() == 2);

		((CheckBox) page.findViewById(R.id.positionCheckBox)).performClick();
		// After the position box is clicked, the first position entry seen from Bruno's side turns
		// invisible.
		AppDriver.waitFor(() -> !array("/getAllFriendsPos", "{\"userID\":\"" + id[1] + "\"}").get(0).getAsJsonObject().get("visible").getAsBoolean());
		((CheckBox) page.findViewById(R.id.notifCheckBox)).performClick();
		// The lookup defaults to true, so a missing key also fails the assert.
		assertFalse(AppDriver.prefs().getBoolean("notification_group_active" + gid, true));

		AppDriver.menu(page, R.id.exit);
		confirm((AlertDialog) ShadowDialog.getLatestDialog());
		AppDriver.waitFor(page::isFinishing);
		// After leaving, this user has no such group, and Bruno's copy lists only Carlo.
		assertEquals(null, groupOf(id[0], "Amici"));
		assertEquals(id[2], groupOf(id[1], "Amici").getAsJsonArray("friends").get(0).getAsJsonObject().get("userID").getAsString());
		AppDriver.returnTo(page, main);
		// Back on the map, the group's row is gone.
		assertEquals(null, row(groups, "Amici"));
	}

	@Test
	public void groupChatSendsMessageAndDrinTheOtherReads() {
		String b = AppDriver.registerUser("+3933110212", "bruno");
		String a = AppDriver.newSignedInUser("+3933110211", "anna");
		// The group is made by the other user with this user as a member; one message already
		// waits before the app starts.
		final String gid = AppDriver.group(b, "Calcetto", a);
		AppDriver.post("/sendtogroup", "{\"userID\":\"" + b + "\",\"groupID\":\"" + gid + "\",\"message\":\"ci sei?\"}");
		final MainActivity main = AppDriver.startMain(51.02, 10.0);
		final ListView groups = groupList(main);
		AppDriver.waitFor(() -> row(groups, "Calcetto") != null);
		final ChatActivity chat = openChat(main, "Calcetto");
		final ListView messages = (ListView) chat.findViewById(R.id.pull_to_refresh_listview);
		AppDriver.waitFor(() -> row(messages, R.id.text, "ci sei?") != null);
		// The sender's name is shown on the message row.
		assertEquals("bruno", ((TextView) row(messages, R.id.text, "ci sei?").findViewById(R.id.name)).getText().toString());

		((EditText) chat.findViewById(R.id.message)).setText("arrivo");
		chat.findViewById(R.id.sendMessage).performClick();
		AppDriver.advance(1000);
		// ChatActivity's own menu (built without the framework's, which the shadow records).
		RoboMenu menu = new RoboMenu(chat);
		chat.onCreateOptionsMenu(menu);
		chat.onOptionsItemSelected(menu.findItem(R.id.sendDrin));
		final JsonArray[] read = new JsonArray[1];
		// The array slot carries the last read out of the lambda. The three messages are the one
		// sent before, "arrivo" and the drin. The drin, sent last, comes first, so the server
		// lists the newest first.
		AppDriver.waitFor(() -> (read[0] = JsonParser.parseString(AppDriver.post("/getGroupMessages", "{\"userID\":\"" + b
				+ "\",\"groupID\":\"" + gid + "\",\"page\":1,\"pageSize\":20}")).getAsJsonObject().getAsJsonArray("messages")).size() == 3);
		JsonObject drin = read[0].get(0).getAsJsonObject(), text = read[0].get(1).getAsJsonObject();
		assertEquals("DRIN", drin.get("type").getAsString());
		assertEquals(a, drin.get("userID").getAsString());
		assertEquals("arrivo", text.get("text").getAsString());
		assertEquals(a, text.get("userID").getAsString());
	}

	@Test
	public void friendsSharingTheirPositionShowOnTheMap() {
		String b = AppDriver.registerUser("+3933110312", "bruno"), c = AppDriver.registerUser("+3933110313", "carlo");
		String a = AppDriver.newSignedInUser("+3933110311", "anna");
		String gid = AppDriver.group(b, "Gita", a, c);
		// The third member hides his position in this group, so of the two placed friends only
		// bruno becomes a pin.
		AppDriver.post("/groupSetVisibility", "{\"userID\":\"" + c + "\",\"groupID\":\"" + gid + "\",\"visibility\":false}");
		AppDriver.setPosition(b, 51.031, 10.0);
		AppDriver.setPosition(c, 51.04, 10.0);
		final MainActivity main = AppDriver.startMain(51.03, 10.0);
		final BaseFragment demo = AppDriver.demo(main);
		AppDriver.waitFor(() -> friendPins(demo).size() > 0);
		// After the first pin shows, 1000 ms more pass before the exact list of pins is compared.
		AppDriver.advance(1000);
		assertEquals(Arrays.asList("bruno"), friendPins(demo));
	}

	@Test
	public void groupChatThatCannotLoadLetsTheUserWrite() {
		String b = AppDriver.registerUser("+3933110412", "bruno");
		String a = AppDriver.newSignedInUser("+3933110411", "anna");
		final String gid = AppDriver.group(b, "Corsa", a);
		final MainActivity main = AppDriver.startMain(51.04, 10.0);
		final ListView groups = groupList(main);
		AppDriver.waitFor(() -> row(groups, "Corsa") != null);

		// The network is down while the chat opens: the screen leaves its waiting state.
		String url = Constants.BASE_SERVER_URL;
		Constants.BASE_SERVER_URL = "http://127.0.0.1:1";
		final ChatActivity chat = openChat(main, "Corsa");
		// The error toast marks the failed load; the waiting view must then be gone, and sending
		// must still work.
		AppDriver.waitFor(() -> chat.getString(R.string.get_message_error).equals(ShadowToast.getTextOfLatestToast()));
		Constants.BASE_SERVER_URL = url;
		assertEquals(View.GONE, chat.findViewById(R.id.waiting).getVisibility());
		((EditText) chat.findViewById(R.id.message)).setText("arrivo");
		chat.findViewById(R.id.sendMessage).performClick();
		AppDriver.advance(1000);
		AppDriver.waitFor(() -> AppDriver.post("/getGroupMessages", "{\"userID\":\"" + b + "\",\"groupID\":\"" + gid
				+ "\",\"page\":1,\"pageSize\":20}").contains("arrivo"));
	}

	@Test
	public void groupChatReopenedOfflineShowsCachedMessagesWhole() {
		String b = AppDriver.registerUser("+3933110422", "bruno");
		String a = AppDriver.newSignedInUser("+3933110421", "anna");
		final String gid = AppDriver.group(b, "Gelato", a);
		// Over 2 KB of 3-byte characters: of the cache's 1024- and 2048-byte marks at least one falls inside a character.
		final String[] sent = {"città è già più", String.join("", Collections.nCopies(700, "€"))};
		// In UTF-8 the second text alone is 700 × 3 = 2100 bytes, which is past both marks.
		for (String text : sent)
			AppDriver.post("/sendtogroup", "{\"userID\":\"" + b + "\",\"groupID\":\"" + gid + "\",\"message\":\"" + text + "\"}");
		final MainActivity main = AppDriver.startMain(51.042, 10.0);
		final ListView groups = groupList(main);
		AppDriver.waitFor(() -> row(groups, "Gelato") != null);
		final ChatActivity first = openChat(main, "Gelato");
		final ListView cached = (ListView) first.findViewById(R.id.pull_to_refresh_listview);
		// The first, online opening fills the cache; going back then closes that chat.
		AppDriver.waitFor(() -> row(cached, R.id.text, sent[0]) != null);
		AppDriver.back(first);

		// The network is down when the chat is opened again: the cached page shows, every character whole.
		String url = Constants.BASE_SERVER_URL;
		Constants.BASE_SERVER_URL = "http://127.0.0.1:1";
		final ChatActivity chat = openChat(main, "Gelato");
		AppDriver.waitFor(() -> chat.getString(R.string.get_message_error).equals(ShadowToast.getTextOfLatestToast()));
		final ListView messages = (ListView) chat.findViewById(R.id.pull_to_refresh_listview);
		AppDriver.advance(1000);
		Constants.BASE_SERVER_URL = url;
		// Each text must match a row exactly, so a character split at a mark fails the check; the
		// assert message shows the text's first 5 characters.
		for (String text : sent)
			assertTrue(text.substring(0, 5), row(messages, R.id.text, text) != null);
	}

	/** Live request threads (Volley's network dispatchers) in the process. */
	static int requestThreads() {
		int n = 0;
		// Counts every live NetworkDispatcher thread in the JVM, not only the threads of one
		// queue.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof com.android.volley.NetworkDispatcher && t.isAlive())
				n++;
		return n;
	}

	@Test
	public void theNewGroupScreenLeavesNoRequestThreadsBehind() {
		users("+393311060");
		final MainActivity main = AppDriver.startMain(51.06, 10.0);
		AppDriver.waitFor(() -> names(main.getFriendList()).contains("Carlo 060") && main.findViewById(R.id.newGroupBtn).getVisibility() == View.VISIBLE);
		int before = requestThreads();
		NewGroupActivity create = null;
		// Opens the screen three times, going back from the previous one first.
		for (int i = 0; i < 3; i++) {
			if (create != null)
				AppDriver.back(create);
			// The screen fetches the friends itself.
			final int fetches = AppDriver.server.hits("/getAddressBookFriends") + 1;
			main.findViewById(R.id.newGroupBtn).performClick();
			AppDriver.advance(1000);
			create = AppDriver.follow(main, NewGroupActivity.class);
			AppDriver.waitFor(() -> AppDriver.server.hits("/getAddressBookFriends") >= fetches);
		}
		// Three openings may add fewer than four dispatcher threads in all; Volley's default queue
		// starts four, so a new queue per screen would fail this.
		assertTrue(requestThreads() - before < 4);

		// Confirmed twice with the network down.
		final ListView friends = (ListView) create.findViewById(R.id.listView1);
		AppDriver.waitFor(() -> row(friends, "Bruno 060") != null);
		((EditText) create.findViewById(R.id.editText1)).setText("Amici");
		row(friends, "Bruno 060").findViewById(R.id.friendCheck).performClick();
		String url = Constants.BASE_SERVER_URL;
		Constants.BASE_SERVER_URL = "http://127.0.0.1:1";
		int first = 0;
		// Confirms twice; the thread count taken after the first confirm is the baseline for the
		// second.
		for (int i = 0; i < 2; i++) {
			AppDriver.menu(create, R.id.confirm);
			if (i == 0)
				first = requestThreads();
			// The loop goes on once the latest dialog is no longer a progress dialog.
			AppDriver.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
		}
		Constants.BASE_SERVER_URL = url;
		// The second failed create starts no more threads than the first did.
		assertEquals(first, requestThreads());
	}

	static List<String> friendPins(BaseFragment demo) {
		List<String> out = new ArrayList<>();
		// Only visible markers whose data is a friend cluster count, and each adds the names of
		// its friends.
		for (Marker m : demo.map.getMarkers())
			if (m.getData() instanceof DemoFragment.ClusterFriend && m.isVisible())
				out.addAll(names(((DemoFragment.ClusterFriend) m.getData()).getFriendList()));
		return out;
	}
}
