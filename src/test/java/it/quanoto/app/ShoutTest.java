/*
 * Exercises shouts through the real screens under Robolectric against the server AppDriver runs.
 * It covers writing and sending, map markers and panel rows, the detail screen with boosts,
 * comments, editing and deleting, and the list of shouts reached from the menu. Static helpers
 * share the common paths: start signs a user in and opens the map at latitude 48, write and send
 * drive ShoutActivity and hand its result back to the map, open finds a panel row by its text and
 * follows into ShoutDetailActivity, and rows builds every list row of a ViewPager. Each test uses
 * its own phone number and its own longitude. Some tests build data or screens by hand, such as a
 * shout with its poll removed or a panel page given its lists directly.
 */
package it.quanoto.app;

import static it.quanoto.app.AppDriver.demo;
import static it.quanoto.app.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.androidmapsextensions.Marker;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rockerhieu.emojicon.emoji.Emojicon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import it.quanoto.app.beans.Message;
import it.quanoto.app.beans.PlaceShouts;
import it.quanoto.app.beans.ShoutResponse;
import it.quanoto.app.shout.ShoutActivity;
import it.quanoto.app.shout.ShoutDetailActivity;
import it.quanoto.app.shout.ShoutImageActivity;
import it.quanoto.app.shout.ShoutSectionView;
import it.quanoto.app.shout.SlidingFragment;
import it.quanoto.app.shout.TopShoutActivity;
import it.quanoto.app.utils.Constants;
import it.quanoto.app.utils.UtilIntentService;

@RunWith(RobolectricTestRunner.class)
public class ShoutTest {

	/**
	 * Returns only once the map has loaded the user's flock, so callers get a map that has
	 * finished its first load.
	 */
	static MainActivity start(String tel, String name, double lng) {
		AppDriver.newSignedInUser(tel, name);
		final MainActivity main = AppDriver.startMain(48.0, lng);
		AppDriver.waitFor(() -> main.getMyFlock() != null);
		return main;
	}

	/**
	 * Collects the descriptions of all shouts held by markers whose data is a PlaceShouts; markers
	 * carrying other data are skipped.
	 */
	static List<String> onMap(MainActivity main) {
		List<String> out = new ArrayList<>();
		for (Marker m : demo(main).map.getMarkers())
			if (m.getData() instanceof PlaceShouts)
				for (ShoutResponse s : ((PlaceShouts) m.getData()).getListShouts())
					out.add(s.getDescription());
		return out;
	}

	/** The rows of the panel's tab pages. */
	static List<View> rows(MainActivity main) {
		SlidingFragment panel = (SlidingFragment) demo(main).getChildFragmentManager().findFragmentById(R.id.shout_slide_fragment);
		// If the panel is closed it is opened with its button, and the clock is moved 1000 ms
		// before the pager is read.
		if (!demo(main).isShoutOpened()) {
			main.findViewById(R.id.openShoutButton).performClick();
			AppDriver.advance(1000);
		}
		return rows((ViewPager) panel.getView().findViewById(R.id.slidingviewpager));
	}

	/**
	 * Builds a fresh view for every adapter position of every page attached to the pager, so rows
	 * scrolled out of view count too. A shout listed on several tabs appears once per tab, and a
	 * page without a list or adapter adds nothing.
	 */
	static List<View> rows(ViewPager pager) {
		List<View> out = new ArrayList<>();
		for (int i = 0; i < pager.getChildCount(); i++) {
			ListView lv = (ListView) pager.getChildAt(i).findViewById(R.id.shoutList);
			for (int j = 0; lv != null && lv.getAdapter() != null && j < lv.getAdapter().getCount(); j++)
				out.add(lv.getAdapter().getView(j, null, lv));
		}
		return out;
	}

	/**
	 * Returns the first row whose shout text equals the given text exactly, or null. Each call
	 * rebuilds the rows, so the view returned is a new copy.
	 */
	static View row(MainActivity main, String text) {
		for (View r : rows(main))
			if (text.equals(((TextView) r.findViewById(R.id.shoutText)).getText().toString()))
				return r;
		return null;
	}

	/** The "write a shout" bar, the text typed and sent; the screen's result handed back. */
	static ShoutActivity write(MainActivity main, String text) {
		// Tapping the map's write bar starts ShoutActivity; the text is typed but not sent.
		main.findViewById(R.id.shoutText).performClick();
		ShoutActivity w = AppDriver.follow(main, ShoutActivity.class);
		((EditText) w.findViewById(R.id.shoutText)).setText(text);
		return w;
	}

	static void send(final ShoutActivity w, MainActivity main) {
		// The screen finishes only after the send completes, and its result is then handed back to
		// the map.
		w.findViewById(R.id.sendShout).performClick();
		AppDriver.waitFor(w::isFinishing);
		AppDriver.returnTo(w, main);
	}

	static ShoutDetailActivity open(final MainActivity main, final String text) {
		AppDriver.waitFor(() -> row(main, text) != null);
		// row is called again after the wait, which rebuilds the rows, and its action area is
		// tapped. The clock is advanced 1000 ms before following into the detail the map started.
		row(main, text).findViewById(R.id.actionLayout).performClick();
		AppDriver.advance(1000);
		return AppDriver.follow(main, ShoutDetailActivity.class);
	}

	static void comment(String userId, String shoutId, String text) {
		// The text is placed into the JSON unescaped, so it must not contain quotes or
		// backslashes.
		AppDriver.post("/sendShoutMessage", "{\"userID\":\"" + userId + "\",\"shoutID\":\"" + shoutId + "\",\"Message\":\"" + text + "\"}");
	}

	static ListView comments(Activity a) {
		return (ListView) a.findViewById(R.id.pull_to_refresh_listview);
	}

	/** The live shouts the server lists around the point, as the app reads them. */
	static ArrayList<ShoutResponse> shoutsAt(double lat, double lng) {
		// Asks /getShouts for shouts within distance 100 of the point and copies the parsed array
		// into an ArrayList, which is Serializable and can go into an intent extra.
		return new ArrayList<>(java.util.Arrays.asList(new Gson().fromJson(AppDriver.post("/getShouts",
				"{\"lat\":" + lat + ",\"lng\":" + lng + ",\"distance\":100}"), ShoutResponse[].class)));
	}

	/**
	 * Opens the detail's popup menu and fires the click listener on each item whose title equals
	 * the given string resource; if none matches, nothing is clicked.
	 */
	static void popup(ShoutDetailActivity d, int title) {
		d.findViewById(R.id.abuse_btn).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		for (int i = 0; i < menu.getMenu().size(); i++) {
			MenuItem item = menu.getMenu().getItem(i);
			if (item.getTitle().equals(d.getString(title)))
				shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
		}
		AppDriver.advance(100);
	}

	@Test
	public void textShoutShowsOnTheMapAndInTheList() {
		MainActivity main = start("+3933080001", "dora", 10.0);
		send(write(main, "coffee at the fountain"), main);
		AppDriver.waitFor(() -> onMap(main).contains("coffee at the fountain"));
		View r = row(main, "coffee at the fountain");
		assertNotNull(r);
		assertEquals("dora", text(r, R.id.shoutUserName));
		// The menu's list of shouts has it too.
		AppDriver.menu(main, R.id.menuShouts);
		TopShoutActivity top = AppDriver.follow(main, TopShoutActivity.class);
		boolean found = false;
		for (View row : rows((ViewPager) top.findViewById(R.id.slidingviewpager)))
			found |= text(row, R.id.shoutText).equals("coffee at the fountain");
		assertTrue(found);
	}

	/** Whether the image's centre has the colour, give or take the JPEG's rounding. */
	static boolean centreIs(ImageView v, int colour) {
		if (!(v.getDrawable() instanceof BitmapDrawable))
			return false;
		Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
		int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		return Math.abs(Color.red(c) - Color.red(colour)) < 8 && Math.abs(Color.green(c) - Color.green(colour)) < 8
				&& Math.abs(Color.blue(c) - Color.blue(colour)) < 8;
	}

	/**
	 * Native graphics mode gives real pixels, which the colour checks depend on.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@SuppressWarnings("unchecked")
	public void photoShoutShowsItsPhotoInTheDetail() throws Exception {
		MainActivity main = start("+3933080002", "emil", 12.0);
		ShoutActivity w = write(main, "look at this");
		// The gallery's part: an image in the media store, picked.
		android.content.ContentValues values = new android.content.ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "shout.jpg");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// A media-store row is inserted, and a JPEG is written at the path the app's RealPathUtil
		// derives from the row's uri, so the app can read the picked image from disk.
		Uri picked = w.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		Bitmap photo = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
		// A solid 200 by 150 image means any JPEG rounding still keeps the centre near 0xff3366cc.
		photo.eraseColor(0xff3366cc);
		File file = new File(it.quanoto.app.utils.RealPathUtil.getRealPathFromURI_API11to18(w, picked));
		file.getParentFile().mkdirs();
		try (FileOutputStream os = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, os);
		}
		w.findViewById(R.id.shoutPhoto).performClick();
		// The photo button opens a list dialog, and item 1 starts a pick for result, which is
		// answered with the inserted uri.
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
		Intent pick = shadowOf(w).getNextStartedActivityForResult().intent;
		shadowOf(w).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		send(w, main);
		// The system's part: the upload service the screen started.
		Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(UtilIntentService.ACTION_SEND_IMAGE, upload.getAction());
		// Robolectric does not run started services, so the upload service is built with the
		// captured intent and startCommand runs it. The completion toast marks the end of the
		// upload.
		Robolectric.buildService(UtilIntentService.class, upload).create().startCommand(0, 1);
		AppDriver.waitFor(() -> (main.getString(R.string.uploading_image_completed)).equals(ShadowToast.getTextOfLatestToast()));

		final ShoutDetailActivity d = open(main, "look at this");
		final ImageView image = (ImageView) d.findViewById(R.id.shoutImage);
		// The downloaded photo replaces the placeholder, resized to the screen's width.
		final int width = d.getResources().getDisplayMetrics().widthPixels;
		// The photo must both have the right colour and be as wide as the screen in pixels.
		AppDriver.waitFor(() -> centreIs(image, 0xff3366cc) && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == width);
		// The server path is built from the id of the shout the detail was opened with.
		String path = "/shoutimage/" + ((List<ShoutResponse>) d.getIntent().getSerializableExtra("shout_list_extra")).get(0).get_id() + ".jpg";
		assertNotNull(AppDriver.get(path));
		image.performClick();
		ShoutImageActivity full = AppDriver.follow(d, ShoutImageActivity.class);
		final ImageView big = (ImageView) full.findViewById(R.id.shoutImage);
		AppDriver.waitFor(() -> centreIs(big, 0xff3366cc));

		// A second start reads the photo from the disk copy; no request reaches the server.
		AppDriver.startApp();
		// hits counts the requests the server saw for the path, and the count taken before the
		// relaunch must still hold after it.
		int requests = AppDriver.server().hits(path);
		final ImageView again = (ImageView) AppDriver.launch(ShoutDetailActivity.class, d.getIntent()).findViewById(R.id.shoutImage);
		AppDriver.waitFor(() -> centreIs(again, 0xff3366cc));
		assertEquals(requests, AppDriver.server().hits(path));
	}

	@Test
	public void boostOnceAndComment() {
		String other = AppDriver.registerUser("+3933080013", "fred");
		AppDriver.addShout(other, "free concert tonight", 48.0, 14.0);
		MainActivity main = start("+3933080003", "gina", 14.0);
		final ShoutDetailActivity d = open(main, "free concert tonight");
		d.findViewById(R.id.okBtn).performClick();
		AppDriver.advance(1000);
		// The first click counts one boost, so the button label starts with "1 ".
		AppDriver.waitFor(() -> text(d.getWindow().getDecorView(), R.id.okBtn).startsWith("1 "));
		d.findViewById(R.id.okBtn).performClick();
		AppDriver.advance(1000);
		// A second click shows the add_poll_done toast, and the label must still start with "1 ".
		AppDriver.waitFor(() -> d.getString(R.string.add_poll_done).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(text(d.getWindow().getDecorView(), R.id.okBtn).startsWith("1 "));

		final ListView list = comments(d);
		AppDriver.waitFor(() -> d.findViewById(R.id.sendMessage).isEnabled());
		((EditText) d.findViewById(R.id.message)).setText("see you there");
		d.findViewById(R.id.sendMessage).performClick();
		AppDriver.advance(1000);
		// The shout card is a header of the comment list, so header views are subtracted from the
		// count.
		AppDriver.waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() == 1);
		assertEquals("see you there", ((Message) list.getItemAtPosition(list.getHeaderViewsCount())).getText());

		// Back on the map, the vote shows in the list panel.
		AppDriver.returnTo(d, main);
		AppDriver.waitFor(() -> row(main, "free concert tonight") != null
				&& text(row(main, "free concert tonight"), R.id.voteCount).startsWith("1"));
	}

	@Test
	public void menuListSortsItsTabsAndCountsABoostOnce() {
		String other = AppDriver.registerUser("+3933080018", "nina");
		AppDriver.addShout(other, "bread at the bakery", 48.0, 24.0);
		// The second shout is 0.006 degrees east of the user's point, the first is on it.
		AppDriver.addShout(other, "music in the park", 48.0, 24.006);
		MainActivity main = start("+3933080008", "olga", 24.0);
		AppDriver.waitFor(() -> onMap(main).size() == 2);
		AppDriver.menu(main, R.id.menuShouts);
		final TopShoutActivity top = AppDriver.follow(main, TopShoutActivity.class);
		ViewPager pager = (ViewPager) top.findViewById(R.id.slidingviewpager);

		// One boost from the list: every tab that lists the shout shows it once.
		View bread = null;
		// If several tabs list the shout, the last matching row is kept; any of them opens the
		// same shout.
		for (View r : rows(pager))
			if (text(r, R.id.shoutText).equals("bread at the bakery"))
				bread = r;
		bread.findViewById(R.id.actionLayout).performClick();
		final ShoutDetailActivity d = AppDriver.follow(top, ShoutDetailActivity.class);
		d.findViewById(R.id.okBtn).performClick();
		AppDriver.advance(1000);
		// The detail sets MODIFIED_SHOUT_RESULT once the boost is saved, and that result is handed
		// back to the list.
		AppDriver.waitFor(() -> shadowOf(d).getResultCode() == ShoutDetailActivity.MODIFIED_SHOUT_RESULT);
		AppDriver.returnTo(d, top);
		List<String> votes = new ArrayList<>();
		for (View r : rows(pager))
			if (text(r, R.id.shoutText).equals("bread at the bakery"))
				votes.add(text(r, R.id.voteCount));
		// Three tabs list the shout, and each shows the boost exactly once.
		assertEquals(java.util.Arrays.asList("1 Boost", "1 Boost", "1 Boost"), votes);

		// The tab titled Near lists the nearest shout first, though it is the older one.
		for (int i = 0; i < pager.getAdapter().getCount(); i++)
			if (top.getString(R.string.shout_tab_near).equals(pager.getAdapter().getPageTitle(i).toString())) {
				// instantiateItem gives the page for the tab index even if it is not attached yet.
				View near = (View) pager.getAdapter().instantiateItem(pager, i);
				ListView lv = (ListView) near.findViewById(R.id.shoutList);
				// Although it was added first, the shout at the user's own longitude must come
				// first on this tab.
				assertEquals("bread at the bakery", text(lv.getAdapter().getView(0, null, lv), R.id.shoutText));
			}
	}

	@Test
	public void authorEditsAndDeletes() {
		String me = AppDriver.newSignedInUser("+3933080004", "hugo");
		AppDriver.addShout(me, "bike for sale", 48.0, 16.0);
		MainActivity main = AppDriver.startMain(48.0, 16.0);
		ShoutDetailActivity d = open(main, "bike for sale");
		popup(d, R.string.shout_update_txt);
		// The edit dialog's view is the EditText holding the new description.
		AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(edit).getView()).setText("bike sold");
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Edit success is seen as MODIFIED_SHOUT_RESULT on the detail, and the description shown
		// changes with it.
		AppDriver.waitFor(() -> shadowOf(d).getResultCode() == ShoutDetailActivity.MODIFIED_SHOUT_RESULT);
		assertEquals("bike sold", text(d.getWindow().getDecorView(), R.id.descr));
		AppDriver.returnTo(d, main);
		AppDriver.waitFor(() -> onMap(main).contains("bike sold"));
		AppDriver.waitFor(() -> row(main, "bike sold") != null);

		final ShoutDetailActivity d2 = open(main, "bike sold");
		popup(d2, R.string.shout_delete_txt);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the delete is confirmed the detail finishes, and the shout must then leave both
		// the map and the panel.
		AppDriver.waitFor(d2::isFinishing);
		AppDriver.returnTo(d2, main);
		AppDriver.waitFor(() -> !onMap(main).contains("bike sold"));
		assertEquals(null, row(main, "bike sold"));
	}

	@Test
	public void emptyShoutIsRefused() {
		MainActivity main = start("+3933080005", "ivo", 18.0);
		ShoutActivity w = write(main, "");
		w.findViewById(R.id.sendShout).performClick();
		AppDriver.advance(1000);
		// An empty text is rejected with a toast and the writing screen stays open.
		assertEquals(w.getString(R.string.shout_error_length), ShadowToast.getTextOfLatestToast());
		assertFalse(w.isFinishing());
	}

	@Test
	public void copyTakesTheLongPressedComment() {
		String other = AppDriver.registerUser("+3933080016", "jon");
		String id = AppDriver.addShout(other, "lost keys", 48.0, 20.0);
		comment(other, id, "first");
		comment(other, id, "second");
		comment(other, id, "third");
		MainActivity main = start("+3933080006", "kim", 20.0);
		final ShoutDetailActivity d = open(main, "lost keys");
		final ListView list = comments(d);
		AppDriver.waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() == 3);
		// The shout card above the comments has nothing to copy: no menu.
		Dialog none = ShadowDialog.getLatestDialog();
		// Position 0 is the shout card header; the latest dialog must stay the same, showing that
		// no menu opened.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		assertEquals(none, ShadowDialog.getLatestDialog());
		// One past the headers is the second comment, so the copy must take that row and not the
		// first.
		int position = list.getHeaderViewsCount() + 1;
		String pressed = ((Message) list.getItemAtPosition(position)).getText();
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
		// Item 0 of the long-press dialog copies the text to the clipboard.
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
		ClipboardManager clip = (ClipboardManager) d.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(pressed, clip.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void emojiAndBackspaceEditTheCommentAtTheCursor() {
		String other = AppDriver.registerUser("+3933080017", "lia");
		AppDriver.addShout(other, "sunset", 48.0, 22.0);
		MainActivity main = start("+3933080007", "max", 22.0);
		ShoutDetailActivity d = open(main, "sunset");
		EditText et = (EditText) d.findViewById(R.id.message);
		et.requestFocus();
		et.setText("ab");
		// The cursor is placed between "a" and "b".
		et.setSelection(1);
		GridView grid = AppDriver.openEmojis(d.getParentLayout(), d.findViewById(R.id.switch_keyboard));
		View keyboard = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		Emojicon e = (Emojicon) grid.getItemAtPosition(0);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		// The emoji is inserted at the cursor, not appended.
		assertEquals("a" + e.getEmoji() + "b", et.getText().toString());
		keyboard.findViewById(com.rockerhieu.emojicon.R.id.emojis_backspace).performClick();
		// Backspace removes the whole emoji even if it spans several chars, and the cursor returns
		// to 1.
		assertEquals("ab", et.getText().toString());
		assertEquals(1, et.getSelectionStart());
	}

	@Test
	public void boostOnAShoutWithoutVotesSentWithoutPoll() {
		String other = AppDriver.registerUser("+3933080019", "pia");
		AppDriver.addShout(other, "street food", 48.0, 26.0);
		AppDriver.newSignedInUser("+3933080009", "rita");
		AppDriver.startApp();
		// The shout as a server may send it before its first vote: with no poll.
		JsonObject json = JsonParser.parseString(AppDriver.post("/getShouts", "{\"lat\":48.0,\"lng\":26.0,\"distance\":100}"))
				.getAsJsonArray().get(0).getAsJsonObject();
		// Without "poll" in the JSON, Gson leaves that field at its default, as in a shout with no
		// votes yet.
		json.remove("poll");
		ArrayList<ShoutResponse> shout = new ArrayList<>();
		shout.add(new Gson().fromJson(json, ShoutResponse.class));
		final ShoutDetailActivity d = AppDriver.launch(ShoutDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ShoutDetailActivity.class).putExtra("shout_list_extra", shout));
		// The label reads zero boosts for a shout without a poll, and a boost must bring it to
		// one.
		assertTrue(text(d, R.id.okBtn).startsWith("0 "));
		d.findViewById(R.id.okBtn).performClick();
		AppDriver.advance(1000);
		AppDriver.waitFor(() -> text(d, R.id.okBtn).startsWith("1 "));
	}

	@Test
	public void menuListGivenOnlyOldShouts() {
		String other = AppDriver.registerUser("+3933080020", "ada");
		AppDriver.addShout(other, "garage sale", 48.0, 28.0);
		AppDriver.newSignedInUser("+3933080010", "bruno");
		AppDriver.startApp();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TopShoutActivity.class)
				.putExtra("oldshouts", shoutsAt(48.0, 28.0)).putExtra("lat", 48.0).putExtra("lon", 28.0);
		TopShoutActivity top = AppDriver.launch(TopShoutActivity.class, intent);
		List<String> texts = new ArrayList<>();
		for (View r : rows((ViewPager) top.findViewById(R.id.slidingviewpager)))
			texts.add(text(r, R.id.shoutText));
		// Three tabs each list the one shout.
		assertEquals(java.util.Arrays.asList("garage sale", "garage sale", "garage sale"), texts);
	}

	/** A panel page as the panel builds it before the first list (a spinner), then given its pages. */
	@Test
	public void panelPageWaitingForItsShouts() {
		String other = AppDriver.registerUser("+3933080021", "carlo");
		AppDriver.addShout(other, "lost cat", 48.0, 30.0);
		AppDriver.addShout(other, "found cat", 48.0, 30.001);
		MainActivity main = start("+3933080011", "carla", 30.0);
		Location here = main.getLocation();
		ShoutSectionView empty = new ShoutSectionView(main, null, null, 0, here);
		// An empty first list hides the spinner and shows the empty-list view.
		empty.handleOldShouts(new ArrayList<ShoutResponse>());
		assertEquals(View.GONE, empty.findViewById(R.id.progress).getVisibility());
		assertEquals(View.VISIBLE, empty.findViewById(R.id.emptyList).getVisibility());

		List<ShoutResponse> shouts = shoutsAt(48.0, 30.0);
		ShoutSectionView page = new ShoutSectionView(main, null, null, 0, here);
		page.handleOldShouts(new ArrayList<>(shouts.subList(0, 1)));
		// One shout from the first list plus one given as an update gives two rows.
		page.updateList(new ArrayList<>(shouts.subList(1, 2)));
		assertEquals(2, ((ListView) page.findViewById(R.id.shoutList)).getAdapter().getCount());
	}

	@Test
	public void longPressOnAPanelRowActsOnce() {
		String other = AppDriver.registerUser("+3933080022", "dino");
		AppDriver.addShout(other, "kites on the hill", 48.0, 32.0);
		final MainActivity main = start("+3933080012", "elsa", 32.0);
		AppDriver.waitFor(() -> row(main, "kites on the hill") != null);
		AppDriver.advance(1000);
		SlidingFragment panel = (SlidingFragment) demo(main).getChildFragmentManager().findFragmentById(R.id.shout_slide_fragment);
		ViewPager pager = (ViewPager) panel.getView().findViewById(R.id.slidingviewpager);
		ListView lv = null;
		// The list on the page that is shown is the one touched.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).findViewById(R.id.shoutList).isShown())
				lv = (ListView) pager.getChildAt(i).findViewById(R.id.shoutList);
		View child = lv.getChildAt(0);
		// The touch lands in the centre of the first row.
		float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Holding 200 ms past the long-press timeout makes the press a long press before the
		// release.
		AppDriver.advance(ViewConfiguration.getLongPressTimeout() + 200);
		lv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		AppDriver.advance(1000);
		// The long press moves the map to the shout; the release does not tap the row again,
		// which would open the shout as well.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void failedCommentPageIsAskedAgain() {
		String other = AppDriver.registerUser("+3933080023", "ezio");
		String id = AppDriver.addShout(other, "quiz night", 48.0, 34.0);
		// 25 comments are more than the 20 the first page loads.
		for (int i = 1; i <= 25; i++)
			comment(other, id, "answer " + i);
		MainActivity main = start("+3933080014", "fabio", 34.0);
		final ShoutDetailActivity d = open(main, "quiz night");
		final ListView list = comments(d);
		AppDriver.waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() == 20);
		AppDriver.advance(1000);
		// The first page must have loaded without the error toast.
		assertFalse(d.getString(R.string.get_message_error).equals(ShadowToast.getTextOfLatestToast()));
		AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
		// The second page fails (no network)...
		String base = Constants.BASE_SERVER_URL;
		// Port 1 on the loopback refuses connections, so the next page request fails; the finally
		// restores the shared static URL so later steps and tests reach the server.
		Constants.BASE_SERVER_URL = "http://127.0.0.1:1";
		try {
			// Reporting the last item as visible asks for the next page.
			scroll.onScroll(list, 0, list.getAdapter().getCount(), list.getAdapter().getCount());
			AppDriver.waitFor(() -> d.getString(R.string.get_message_error).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			Constants.BASE_SERVER_URL = base;
		}
		// ...and comes with the next scroll to the bottom.
		scroll.onScroll(list, 0, list.getAdapter().getCount(), list.getAdapter().getCount());
		// The page that failed is asked for again, bringing the remaining 5 for a total of 25.
		AppDriver.waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() == 25);
	}
}
