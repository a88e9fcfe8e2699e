package it.quanoto.app;

import static it.quanoto.app.AppDriver.demo;
import static it.quanoto.app.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidmapsextensions.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import it.quanoto.app.beans.Event;
import it.quanoto.app.beans.EventMessage;
import it.quanoto.app.beans.PlaceEvents;
import it.quanoto.app.event.EventDetailActivity;
import it.quanoto.app.event.EventImageGalleryActivity;
import it.quanoto.app.event.EventListActivity;
import it.quanoto.app.event.EventSectionView;
import it.quanoto.app.event.EventSlidingFragment;
import it.quanoto.app.menufragments.FragmentHostActivity;

/** Events, from the events in src/test/resources/events.json around 49,10. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventTest {

	/**
	 * Only markers grouping events by place count here; a marker whose data is a single Event is
	 * left out.
	 */
	static List<String> eventPins(MainActivity main) {
		List<String> ids = new ArrayList<>();
		for (Marker m : demo(main).map.getMarkers())
			if (m.getData() instanceof PlaceEvents)
				for (Event e : ((PlaceEvents) m.getData()).getListEvents())
					ids.add(e.get_id());
		return ids;
	}

	/**
	 * The panel is nested in the map fragment, so it is looked up in that fragment's child
	 * manager.
	 */
	static EventSlidingFragment panel(MainActivity main) {
		return (EventSlidingFragment) demo(main).getChildFragmentManager().findFragmentById(R.id.event_slide_fragment);
	}

	/** The list of the pager's tab that shows the given events. */
	static ListView tab(View host, int pagerId, List<Event> shown) {
		// Only the pages the pager currently holds as children are searched, and the match is by
		// identity: the section view must show that very list object.
		ViewPager pager = (ViewPager) host.findViewById(pagerId);
		for (int i = 0; i < pager.getChildCount(); i++)
			if (((EventSectionView) pager.getChildAt(i)).getCurrentEvents() == shown)
				return (ListView) pager.getChildAt(i).findViewById(R.id.shoutList);
		throw new AssertionError("no tab");
	}

	/** The lists of the menu's event list that show the event. */
	static List<ListView> tabsWith(EventListActivity a, String id) {
		// One event can sit in several tabs, so the count of lists found tells which tabs show it.
		ViewPager pager = (ViewPager) a.findViewById(R.id.slidingviewpager);
		List<ListView> found = new ArrayList<>();
		for (int i = 0; i < pager.getChildCount(); i++) {
			ListView l = (ListView) pager.getChildAt(i).findViewById(R.id.shoutList);
			if (row(l, id) >= 0)
				found.add(l);
		}
		return found;
	}

	/**
	 * Linear search by id; -1 when the event is not in the list.
	 */
	static int row(ListView list, String id) {
		for (int i = 0; i < list.getCount(); i++)
			if (((Event) list.getItemAtPosition(i)).get_id().equals(id))
				return i;
		return -1;
	}

	/**
	 * The sign-in preferences must be written before startMain. The wait holds until the three
	 * events from events.json are pinned, so the panel opens with data, and advance then runs its
	 * delayed work.
	 */
	static MainActivity start(String tel, String name) {
		AppDriver.newSignedInUser(tel, name);
		final MainActivity main = AppDriver.startMain(49, 10);
		AppDriver.waitFor(() -> eventPins(main).containsAll(java.util.Arrays.asList("ev9jazz", "ev9market", "ev9sagra")));
		main.findViewById(R.id.openEventButton).performClick();
		AppDriver.advance(1000);
		return main;
	}

	/** Taps the event's picture in the panel's recents and opens its detail screen. */
	static EventDetailActivity openFromPanel(MainActivity main, String id) {
		// Recents is the panel's first list. setSelection scrolls the row into the laid-out
		// children, and the child index is the row minus the first visible position; for example,
		// row 7 with row 5 on top is child 2.
		ListView recents = tab(panel(main).getView(), R.id.eventviewpager, panel(main).getCurrentList(0));
		recents.setSelection(row(recents, id));
		AppDriver.advance(100);
		recents.getChildAt(row(recents, id) - recents.getFirstVisiblePosition()).findViewById(R.id.eventFoto).performClick();
		EventDetailActivity detail = AppDriver.follow(main, EventDetailActivity.class);
		// An empty people count means the detail screen has not finished loading.
		AppDriver.waitFor(() -> !"".equals(text(detail, R.id.peopleTxt)));
		return detail;
	}

	/** The colour in the middle of the picture the view shows. */
	static int shown(ImageView v) {
		// 0 when no bitmap is shown, which never equals the opaque colours the tests wait for.
		if (!(v.getDrawable() instanceof BitmapDrawable))
			return 0;
		Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	/**
	 * Compares the blue, green and red bytes (shifts 0, 8 and 16; alpha ignored) within 12 each.
	 * 0xFF20A040 against 0xFF22A33E differs by 2, 3 and 2, so it counts as near; lossy JPEG needs
	 * this slack.
	 */
	static boolean near(int c, int d) {
		for (int s = 0; s < 24; s += 8)
			if (Math.abs(((c >> s) & 0xff) - ((d >> s) & 0xff)) > 12)
				return false;
		return true;
	}

	@Test
	public void mapShowsEventsNearUserAndOpensOne() {
		MainActivity main = start("+393309000001", "bea");
		ListView recents = tab(panel(main).getView(), R.id.eventviewpager, panel(main).getCurrentList(0));
		// A row moves the map to its event; an event that is over gets a pin of its own.
		int jazz = row(recents, "ev9jazz");
		recents.performItemClick(recents.getAdapter().getView(jazz, null, recents), jazz, 0);
		// The tap moves the camera to the event's position.
		assertEquals(10.0005, demo(main).map.getCameraPosition().target.longitude, 1e-6);
		int sagra = row(recents, "ev9sagra");
		recents.performItemClick(recents.getAdapter().getView(sagra, null, recents), sagra, 0);
		assertEquals(9.997, demo(main).map.getCameraPosition().target.longitude, 1e-6);
		// The ended sagra must carry an Event marker of its own.
		boolean pinned = false;
		for (Marker m : demo(main).map.getMarkers())
			pinned |= m.getData() instanceof Event && ((Event) m.getData()).get_id().equals("ev9sagra");
		assertTrue(pinned);

		final EventDetailActivity detail = openFromPanel(main, "ev9jazz");
		assertEquals("Jazz in piazza", text(detail, R.id.eventTitle));
		assertEquals("Piazza del Mercato 1", text(detail, R.id.eventAddress));
		assertEquals("66 m", text(detail, R.id.distance));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.liveText).getVisibility());
		assertEquals("0", text(detail, R.id.peopleTxt));
		// The logo loads asynchronously, so this polls its centre pixel.
		AppDriver.waitFor(() -> shown((ImageView) detail.findViewById(R.id.eventLogo)) == 0xFF1E6FD9);

		// A row that showed a logo, reused for an event without one, drops the logo.
		View jazzRow = recents.getChildAt(row(recents, "ev9jazz") - recents.getFirstVisiblePosition());
		AppDriver.advance(1000);
		AppDriver.waitFor(() -> shown((ImageView) jazzRow.findViewById(R.id.eventFoto)) == 0xFF1E6FD9);
		// Passing jazzRow as the convert view makes the adapter reuse it for sagra.
		View reused = recents.getAdapter().getView(row(recents, "ev9sagra"), jazzRow, recents);
		assertNotEquals(0xFF1E6FD9, shown((ImageView) reused.findViewById(R.id.eventFoto)));
	}

	@Test
	public void eventOnNowIsLiveOnAPhoneOutsideUtc() {
		// Dates are written as the server's UTC strings with a literal Z, and the event runs from
		// an hour ago to an hour ahead.
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		long now = System.currentTimeMillis();
		AppDriver.server().addEvent("{\"_id\":\"ev9now\",\"title\":\"Banda in corso\",\"description\":\"Suona adesso\","
				+ "\"address\":\"Via del Porto 2\",\"startDate\":\"" + utc.format(new Date(now - 3600000)) + "\",\"endDate\":\""
				+ utc.format(new Date(now + 3600000)) + "\",\"type\":\"music\",\"loc\":{\"lat\":49.002,\"lng\":10.004}}");
		TimeZone zone = TimeZone.getDefault();
		// Three hours ahead of UTC, reading the Z dates as local time would move the window to 4 h
		// through 2 h before now, so the event would show as over; the live mark passes only if
		// they are read as UTC.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
		try {
			MainActivity main = start("+393309000005", "ugo");
			ListView recents = tab(panel(main).getView(), R.id.eventviewpager, panel(main).getCurrentList(0));
			int band = row(recents, "ev9now");
			View r = recents.getAdapter().getView(band, null, recents);
			assertEquals(View.VISIBLE, r.findViewById(R.id.liveText).getVisibility());
			// Its row moves the map to its pin; only an event that is over gets a pin of its own.
			recents.performItemClick(r, band, 0);
			for (Marker m : demo(main).map.getMarkers())
				assertFalse(m.getData() instanceof Event && ((Event) m.getData()).get_id().equals("ev9now"));
		} finally {
			// The default zone is JVM-wide, so it is restored for the tests that follow.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void checkInFromTheMenuListRaisesCountAndMovesEventToMine() {
		// Another user checks in first, so the count starts at 1.
		AppDriver.post("/checkinEvent", "{\"eventID\":\"ev9market\",\"userID\":\"" + AppDriver.registerUser("+393309000011", "carlo") + "\"}");
		MainActivity main = start("+393309000002", "dario");
		AppDriver.menu(main, R.id.menuEvents);
		EventListActivity list = AppDriver.follow(main, EventListActivity.class);
		AppDriver.advance(1000);
		// Before the check-in, the market shows in one tab only.
		assertEquals(1, tabsWith(list, "ev9market").size());
		ListView recents = tabsWith(list, "ev9market").get(0);
		int market = row(recents, "ev9market");
		recents.performItemClick(recents.getAdapter().getView(market, null, recents), market, 0);
		final EventDetailActivity detail = AppDriver.follow(list, EventDetailActivity.class);
		AppDriver.waitFor(() -> "1".equals(text(detail, R.id.peopleTxt)));

		detail.findViewById(R.id.checkinBtn).performClick();
		AppDriver.waitFor(() -> "2".equals(text(detail, R.id.peopleTxt)));
		// After a check-in the button is disabled.
		assertFalse(detail.findViewById(R.id.checkinBtn).isEnabled());
		assertEquals(18, shadowOf(detail).getResultCode());
		// The result goes back through the list (its "mine" tab) to the map's panel.
		AppDriver.returnTo(detail, list);
		// After the result comes back, the market shows in a second tab as well.
		assertEquals(2, tabsWith(list, "ev9market").size());
		assertEquals(18, shadowOf(list).getResultCode());
		AppDriver.returnTo(list, main);
		AppDriver.advance(1000);
		assertEquals("ev9market", panel(main).getCurrentList(1).get(0).get_id());
		// The server also lists the event among the device user's own.
		assertTrue(AppDriver.post("/getMyEvents", "{\"userID\":\"" + AppDriver.prefs().getString("user_id", "") + "\"}").contains("ev9market"));
	}

	@Test
	public void commentWithAndWithoutPhoto() throws Exception {
		MainActivity main = start("+393309000003", "elena");
		final EventDetailActivity detail = openFromPanel(main, "ev9jazz");
		final ListView comments = (ListView) detail.findViewById(R.id.commentList);
		detail.findViewById(R.id.sendMessage).performClick();
		// An empty message only raises a toast and adds no comment.
		assertEquals(detail.getString(R.string.empty_text), ShadowToast.getTextOfLatestToast());
		// The list holds one item before any comment is sent.
		assertEquals(1, comments.getCount());

		((EditText) detail.findViewById(R.id.message)).setText("Che bel concerto");
		detail.findViewById(R.id.sendMessage).performClick();
		// Polls the server until the comment has been stored.
		AppDriver.waitFor(() -> AppDriver.post("/getEventMessages", "{\"eventID\":\"ev9jazz\",\"page\":1,\"pageSize\":20}").contains("Che bel concerto"));

		// A photo from the gallery goes with the next comment.
		detail.findViewById(R.id.photoBtn).performClick();
		// The dialog's second item opens the content picker, as the next assertion checks.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(detail).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// A 40 x 30 picture in a single colour, so its centre pixel can be checked after JPEG
		// compression.
		File f = new File(detail.getCacheDir(), "palco.jpg");
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
			b.eraseColor(0xFF20A040);
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The picker's answer comes back as an OK result with the file's URI, and the button label
		// changes to show the attachment.
		shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		assertEquals(detail.getString(R.string.event_photo_attached), ((Button) detail.findViewById(R.id.photoBtn)).getText().toString());
		((EditText) detail.findViewById(R.id.message)).setText("Il palco");
		detail.findViewById(R.id.sendMessage).performClick();
		final ViewPager strip = (ViewPager) detail.findViewById(R.id.eventImagePager);
		AppDriver.waitFor(() -> strip.getAdapter() != null && strip.getAdapter().getCount() == 1);
		// The photo appears in the detail's image strip once uploaded and loaded.
		AppDriver.waitFor(() -> strip.getChildCount() > 0 && near(shown((ImageView) strip.getChildAt(0)), 0xFF20A040));
		// Two more items after the first: the plain comment and the photo comment.
		assertEquals(1 + 2, comments.getCount());
		EventMessage photo = (EventMessage) comments.getItemAtPosition(1);
		assertTrue(photo.isImage());
		assertEquals("Il palco", photo.getText());

		// The gallery holds the single uploaded picture.
		detail.findViewById(R.id.galleryBtn).performClick();
		EventImageGalleryActivity gallery = AppDriver.follow(detail, EventImageGalleryActivity.class);
		final ViewPager pager = (ViewPager) gallery.findViewById(R.id.imagePager);
		assertEquals(1, pager.getAdapter().getCount());
		AppDriver.waitFor(() -> near(shown((ImageView) pager.getChildAt(0).findViewById(R.id.shoutImage)), 0xFF20A040));
	}

	@Test
	public void seeWhoIsInTheEvent() {
		String franco = AppDriver.registerUser("+393309000012", "franco");
		AppDriver.post("/checkinEvent", "{\"eventID\":\"ev9sagra\",\"userID\":\"" + franco + "\"}");
		// Registering the device user's phone here, with a check-in, lets the detail screen open
		// already checked in.
		String gino = AppDriver.registerUser("+393309000004", "gino");
		AppDriver.post("/checkinEvent", "{\"eventID\":\"ev9sagra\",\"userID\":\"" + gino + "\"}");
		MainActivity main = start("+393309000004", "gino");
		final EventDetailActivity detail = openFromPanel(main, "ev9sagra");
		// Both check-ins count.
		assertEquals("2", text(detail, R.id.peopleTxt));
		assertEquals(detail.getString(R.string.event_checked_in), ((Button) detail.findViewById(R.id.checkinBtn)).getText().toString());
		detail.findViewById(R.id.peopleBtn).performClick();
		FragmentHostActivity host = AppDriver.follow(detail, FragmentHostActivity.class);
		final ListView people = (ListView) host.findViewById(R.id.listView1);
		AppDriver.waitFor(() -> people.getCount() == 2);
		// Lets the list lay out its rows before their children are read; franco comes before gino.
		AppDriver.advance(100);
		assertEquals("franco", ((TextView) people.getChildAt(0).findViewById(R.id.userName)).getText().toString());
		assertEquals("gino", ((TextView) people.getChildAt(1).findViewById(R.id.userName)).getText().toString());
	}
}
