/*
 * End-to-end Robolectric tests of start-up, sign-up, the flock map and background position
 * reporting, all driven through AppDriver, which provides a fake server, shared preferences, a
 * controllable clock and location, and helpers to launch and follow activities. Each test first
 * sets up server records, preferences or location, then starts the app and advances the scheduler
 * or polls with waitFor, because the app does its work in posted tasks and services. The private
 * helpers at the end read the wizard's current page and its action-bar "next" item, collect texts
 * from a view tree, find flock markers and the pin the map really shows for them, and build a raw
 * SMS PDU so the app's receiver gets a network-shaped message.
 */
package it.quanoto.app;

import static it.quanoto.app.AppDriver.demo;
import static it.quanoto.app.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.impl.MarkerManager;
import com.google.android.gms.maps.CameraUpdateFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import it.quanoto.app.beans.Flock;
import it.quanoto.app.beans.PlaceShouts;
import it.quanoto.app.firstconfig.NewWizardActivity;
import it.quanoto.app.firstconfig.TermsActivity;
import it.quanoto.app.menufragments.DemoFragment;
import it.quanoto.app.shout.SlidingFragment;

/** App start, the sign-up wizard, the map with its flocks and clusters, position reporting. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void newUserIsSentToTheWizard() {
		AppDriver.server(); // a fresh install: no base_url setting yet
		SplashScreen splash = AppDriver.launch(SplashScreen.class, new Intent());
		// The device rotates within the first second: the wizard still opens once.
		splash = AppDriver.recreate(splash);
		AppDriver.advance(1000);
		// The recreate happens before the one-second advance, so both the old and the new splash
		// have had the chance to schedule the wizard; exactly one start must be queued.
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(NewWizardActivity.class.getName(), next.getComponent().getClassName());
		// A second queued start here would mean the rotated splash opened the wizard again.
		assertNull(shadowOf(splash).getNextStartedActivity());
		// The config download only runs when the test runs its service, and base_url is set only
		// after that.
		AppDriver.runService("it.quanoto.app.utils.action.DOWNLOAD_CONFIG");
		assertEquals(AppDriver.server().getBaseUrl(), AppDriver.prefs().getString("base_url", null));
	}

	@Test
	public void newUserSignsUpAndReachesTheMap() {
		Application app = AppDriver.startApp();
		AppDriver.grantPermissions();
		AppDriver.setLocation(47.2, 9.96);
		// Set before the splash is launched, so the SIM data is in place when the number page
		// fills in its prefix.
		shadowOf((android.telephony.TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("22201");
		SplashScreen splash = AppDriver.launch(SplashScreen.class, new Intent(Intent.ACTION_MAIN));
		AppDriver.advance(1000);
		NewWizardActivity wizard = AppDriver.follow(splash, NewWizardActivity.class);

		// The terms and the privacy text, from the number page.
		wizard.findViewById(R.id.terms).performClick();
		// Both buttons open TermsActivity; the two cases differ only in the text it shows.
		assertEquals(app.getString(R.string.terms_text), text(AppDriver.follow(wizard, TermsActivity.class), R.id.termsText));
		wizard.findViewById(R.id.privacy_btn).performClick();
		assertEquals(app.getString(R.string.privacy_text), text(AppDriver.follow(wizard, TermsActivity.class), R.id.termsText));

		// Number page: the prefix comes from the SIM's country; the code request asks for the SMS permission.
		assertEquals("+39", text(wizard, R.id.prefix));
		((EditText) wizard.findViewById(R.id.number)).setText("33070002");
		wizard.findViewById(R.id.requestCode).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// advance(0) runs the posted work so the permission request is made before its code is
		// read.
		AppDriver.advance(0);
		assertEquals(5, shadowOf(wizard).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS);
		// The test grants in the shadow and then calls the callback itself with the same request
		// code 5; both results are 0, which is PERMISSION_GRANTED.
		wizard.onRequestPermissionsResult(5, new String[] {Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS}, new int[] {0, 0});
		AppDriver.waitFor(() -> page(wizard) == 1);

		// Code page: the code the SMS brought, typed.
		((EditText) wizard.findViewById(R.id.code)).setText(AppDriver.server().codeFor("+3933070002"));
		wizard.findViewById(R.id.sendCode).performClick();
		AppDriver.waitFor(() -> page(wizard) == 2);
		// Saved once the code is accepted; used below to fetch this user's record from the server.
		String id = AppDriver.prefs().getString("user_id", null);

		// User info page: birthday, sex, email, name; then the sex/orientation page.
		View info = wizard.getSupportFragmentManager().findFragmentById(R.id.fragment2).getView();
		info.findViewById(R.id.ageButton).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are zero-based here, so 4 is May; the server check below matches only
		// "1992-05-1", so any day from 10 to 19 passes for the chosen 12th.
		date.updateDate(1992, 4, 12);
		date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		AppDriver.advance(0);
		info.findViewById(R.id.radioButton2).performClick();
		((EditText) info.findViewById(R.id.userInfoEmail)).setText("nora@example.org");
		((EditText) info.findViewById(R.id.username)).setText("nora");
		// No country yet: no "next".
		assertFalse(nextShown(wizard));
		info.findViewById(R.id.nat_button).performClick();
		AppDriver.advance(0);
		// clickItem picks the entry by its label; only after a country is chosen does "next"
		// appear.
		AppDriver.clickItem((AlertDialog) ShadowDialog.getLatestDialog(), "Italy");
		next(wizard);
		assertEquals(3, page(wizard));
		View sex = wizard.getSupportFragmentManager().findFragmentById(R.id.fragment3).getView();
		sex.findViewById(R.id.radioButton1).performClick();
		sex.findViewById(R.id.radioButton3).performClick();
		next(wizard);
		AppDriver.waitFor(() -> wizard.isFinishing());

		MainActivity main = AppDriver.follow(wizard, MainActivity.class);
		// The subtitle and the server record are read only once the main screen has a flock for
		// this user.
		AppDriver.waitFor(() -> main.getMyFlock() != null);
		assertEquals("nora", main.getSupportActionBar().getSubtitle());
		// The record is checked by raw JSON substrings, so these checks depend on the server's key
		// names and formatting.
		String user = AppDriver.post("/getuserDetails/" + id, "");
		for (String field : new String[] {"\"username\":\"nora\"", "\"sesso\":\"female\"", "\"situazionesentimentale\":\"single\"",
				"\"orientamentosessuale\":\"like_men\"", "\"datanascita\":\"1992-05-1", "\"telefono\":\"+3933070002\"", "\"nazionalita\":\"Italy\""})
			assertTrue(user, user.contains(field));
	}

	/**
	 * Server and preferences start as they would be right after a code request, so the splash
	 * sends the user back to the code page.
	 */
	@Test
	public void wrongCodeStaysOnTheCodePageAndTheSmsCodeSignsIn() {
		// The app was closed after asking for the code: it reopens on the code page.
		AppDriver.post("/reqCode", "{\"telefono\":\"+3933070003\",\"prex\":\"+39\"}");
		AppDriver.prefs().edit().putString("telefono", "+3933070003").putBoolean("wait_code", true).commit();
		AppDriver.startApp();
		SplashScreen splash = AppDriver.launch(SplashScreen.class, new Intent(Intent.ACTION_MAIN));
		AppDriver.advance(1000);
		NewWizardActivity wizard = AppDriver.follow(splash, NewWizardActivity.class);
		assertEquals(1, page(wizard));

		String code = AppDriver.server().codeFor("+3933070003");
		((EditText) wizard.findViewById(R.id.code)).setText(code.equals("12345") ? "54321" : "12345");
		wizard.findViewById(R.id.sendCode).performClick();
		// The error dialog is read only after the progress dialog has been replaced by it.
		AppDriver.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		assertEquals(wizard.getString(R.string.send_code_error), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
		assertEquals(1, page(wizard));
		assertEquals(null, AppDriver.prefs().getString("user_id", null));

		// The SMS arrives as the phone network delivers it.
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		// "format" tells the platform's SMS parser how to read the PDU bytes; the receiver then
		// fills in the code and submits it.
		sms.putExtra("pdus", new Object[] {smsPdu("QUANOTO", code)});
		sms.putExtra("format", "3gpp");
		RuntimeEnvironment.getApplication().sendBroadcast(sms);
		AppDriver.waitFor(() -> page(wizard) == 2);
		assertEquals(code, text(wizard, R.id.code));
		assertNotNull(AppDriver.prefs().getString("user_id", null));
	}

	@Test
	public void theCodeSentJustBeforeARotationSignsIn() {
		AppDriver.post("/reqCode", "{\"telefono\":\"+3933070004\",\"prex\":\"+39\"}");
		AppDriver.prefs().edit().putString("telefono", "+3933070004").putBoolean("wait_code", true).commit();
		AppDriver.startApp();
		SplashScreen splash = AppDriver.launch(SplashScreen.class, new Intent(Intent.ACTION_MAIN));
		AppDriver.advance(1000);
		NewWizardActivity wizard = AppDriver.follow(splash, NewWizardActivity.class);
		((EditText) wizard.findViewById(R.id.code)).setText(AppDriver.server().codeFor("+3933070004"));
		wizard.findViewById(R.id.sendCode).performClick();
		// The wizard is recreated while the code request may still be running; sign-in must still
		// finish and clear wait_code.
		AppDriver.recreate(wizard);
		AppDriver.waitFor(() -> AppDriver.prefs().getString("user_id", null) != null);
		assertFalse(AppDriver.prefs().getBoolean("wait_code", false));
	}

	@Test
	public void flocksShowTheirCountAndClusterAtLowZoomApartFromShouts() throws Exception {
		String[] others = new String[3];
		double[] lats = {47.4002, 47.403, 47.4032};
		for (int i = 0; i < 3; i++) {
			// Numbers end in 16, 26 and 36. User 0 at 47.4002 shares the signed-in user's flock (2
			// people); users 1 and 2 form another flock of 2.
			others[i] = AppDriver.registerUser("+39330700" + (16 + 10 * i), "p" + i);
			AppDriver.setPosition(others[i], lats[i], 9.96);
		}
		for (double lat : new double[] {47.4004, 47.4031})
			AppDriver.addShout(others[1], "here", lat, 9.96);
		AppDriver.newSignedInUser("+3933070006", "ivo");
		MainActivity main = AppDriver.startMain(47.4, 9.96);
		DemoFragment demo = demo(main);
		// Markers arrive asynchronously, so the test waits for the own flock's count and both
		// shout places.
		AppDriver.waitFor(() -> myFlockPeople(main) == 2 && count(demo.map.getMarkers(), PlaceShouts.class) >= 2);

		// Zoomed out: the two flocks show as one cluster of 4 people, the two shout places as their own cluster.
		demo.map.animateCamera(CameraUpdateFactory.zoomTo(10));
		// 500 ms lets the camera animation finish and the markers re-cluster.
		AppDriver.advance(500);
		Marker cluster = shownFor(demo.map, flockMarker(demo, main.getMyFlock()));
		assertTrue(cluster.isCluster());
		int people = 0;
		List<String> flocks = new ArrayList<>();
		for (Marker m : cluster.getMarkers()) {
			people += ((Flock) m.getData()).getPeoplesnumber();
			flocks.add(((Flock) m.getData()).get_id());
		}
		assertEquals(2, flocks.size());
		// Two flocks of 2 each give 4 people in one cluster.
		assertEquals(4, people);
		Marker shoutPin = null;
		for (Marker m : demo.map.getMarkers())
			if (m.getData() instanceof PlaceShouts && Math.abs(m.getPosition().latitude - 47.4004) < 1e-3)
				shoutPin = m;
		Marker shouts = shownFor(demo.map, shoutPin);
		assertEquals(2, shouts.getMarkers().size());
		assertEquals(2, count(shouts.getMarkers(), PlaceShouts.class));

		// Zoomed in: each flock is its own pin again.
		demo.map.animateCamera(CameraUpdateFactory.zoomTo(17));
		AppDriver.advance(500);
		for (String id : flocks)
			assertEquals(flockMarker(demo, id), shownFor(demo.map, flockMarker(demo, id)));
		// A tap on the user's own pin shows its count.
		assertEquals(View.VISIBLE, demo.getView().findViewById(R.id.openFlockWall).getVisibility());
		View mapView = demo.getChildFragmentManager().findFragmentById(R.id.map).getView();
		Point p = demo.map.getProjection().toScreenLocation(flockMarker(demo, main.getMyFlock()).getPosition());
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
			mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p.x, p.y - 10, 0));
		// texts walks the whole map view, so the info window text, formatted with the count 2, is
		// found wherever it sits.
		assertTrue(texts(mapView).contains(main.getString(R.string.group_info_more, 2)));
		// Zoomed out, the pin joins a cluster and its window closes.
		demo.map.animateCamera(CameraUpdateFactory.zoomTo(10));
		AppDriver.advance(500);
		assertFalse(texts(mapView).contains(main.getString(R.string.group_info_more, 2)));
	}

	@Test
	public void backgroundAlarmSendsThePosition() throws Exception {
		AppDriver.newSignedInUser("+3933070007", "leo");
		MainActivity main = AppDriver.startMain(47.8, 9.96);
		SlidingFragment shouts = (SlidingFragment) demo(main).getChildFragmentManager().findFragmentById(R.id.shout_slide_fragment);
		AppDriver.waitFor(() -> main.getMyFlock() != null && shouts.getOldShouts() != null);
		AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		// 15 * 60 * 1000 = 900000 ms: the next report must be scheduled more than 15 minutes
		// ahead.
		assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 15 * 60 * 1000L);

		// The user leaves the app and moves; the alarm goes off.
		AppDriver.back(main);
		AppDriver.setLocation(47.81, 9.96);
		// Sending the PendingIntent stands for the alarm going off; the service it starts then
		// runs through runService.
		alarm.operation.send();
		AppDriver.advance(100);
		AppDriver.runService("it.quanoto.app.utils.action.SEND_POSITION");
		// The trailing comma makes the match exact: a latitude of 47.812 would not match "47.81,".
		AppDriver.waitFor(() -> AppDriver.post("/getFlocks", "{\"lat\":47.81,\"lng\":9.96,\"distance\":1}").contains("\"lat\":47.81,"));
		// An alarm is still scheduled after firing, so reporting keeps repeating.
		assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
	}

	@Test
	public void theMapKeepsTheSavedPositionAndWorksAfterAConfigurationChange() {
		AppDriver.newSignedInUser("+3933070008", "mia");
		// The position saved at the last use; the device's location is off.
		AppDriver.prefs().edit().putFloat("last_lat", 47.9f).putFloat("last_lon", 9.96f).commit();
		AppDriver.startApp();
		AppDriver.grantPermissions();
		SplashScreen splash = AppDriver.launch(SplashScreen.class, new Intent(Intent.ACTION_MAIN));
		AppDriver.advance(1000);
		MainActivity main = AppDriver.follow(splash, MainActivity.class);
		AppDriver.advance(100);
		// With no fix from the device, the location comes from the saved last_lat, checked to
		// within 1e-4.
		assertEquals(47.9, main.getLocation().getLatitude(), 1e-4);

		// The system's language changes: the map screen is recreated, its worker kept; a new fix is sent.
		MainActivity again = AppDriver.recreate(main);
		AppDriver.setLocation(47.91, 9.96);
		// The recreated activity must handle the new fix and get a flock.
		AppDriver.waitFor(() -> again.getMyFlock() != null);
	}

	@Test
	public void markingAllReadWithNoStoredListKeepsTheEmptyList() {
		AppDriver.newSignedInUser("+3933070009", "ada");
		AppDriver.startApp();
		NotificationActivity list = AppDriver.launch(NotificationActivity.class, new Intent().putExtra("showMenu", true));
		RoboMenu menu = new RoboMenu(list);
		list.onCreateOptionsMenu(menu);
		// Item 0 is taken as the mark-all-read action; with no stored list the empty-state text
		// must stay visible.
		list.onOptionsItemSelected(menu.getItem(0));
		assertEquals(View.VISIBLE, list.findViewById(R.id.emptyText).getVisibility());
	}

	private static int page(NewWizardActivity wizard) {
		// The flipper's child index is the page: 1 is the code page, 2 user info, 3 sex and
		// orientation.
		return ((ViewFlipper) wizard.findViewById(R.id.viewFlipper1)).getDisplayedChild();
	}

	// The wizard's "next" item in the action bar, tapped once the page has shown it.
	private static void next(NewWizardActivity wizard) {
		assertTrue(nextShown(wizard));
		wizard.getWindow().getDecorView().findViewById(R.id.next_step).performClick();
	}

	private static boolean nextShown(NewWizardActivity wizard) {
		View item = wizard.getWindow().getDecorView().findViewById(R.id.next_step);
		// Null before the menu is inflated; isShown also needs every ancestor to be visible.
		return item != null && item.isShown();
	}

	private static List<String> texts(View v) {
		// Depth-first: a view's own text comes before the texts of its children.
		List<String> out = new ArrayList<>();
		if (v instanceof TextView)
			out.add(((TextView) v).getText().toString());
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	private static Marker flockMarker(DemoFragment demo, String flockId) {
		// Linear search; returns null if the flock has no marker yet, which myFlockPeople turns
		// into 0.
		for (Marker m : demo.map.getMarkers())
			if (m.getData() instanceof Flock && ((Flock) m.getData()).get_id().equals(flockId))
				return m;
		return null;
	}

	private static int myFlockPeople(MainActivity main) {
		Marker m = flockMarker(demo(main), main.getMyFlock());
		return m == null ? 0 : ((Flock) m.getData()).getPeoplesnumber();
	}

	private static int count(List<Marker> markers, Class<?> data) {
		int n = 0;
		for (Marker m : markers)
			n += data.isInstance(m.getData()) ? 1 : 0;
		return n;
	}

	// The pin the map shows for a marker: itself, or the cluster it joined. The fork's getMarkers() leaves
	// cluster markers out, so the shown ones are read from its marker manager.
	@SuppressWarnings("unchecked")
	private static Marker shownFor(GoogleMap map, Marker marker) throws Exception {
		// Reads the marker manager's private "real" map, which pairs each library marker with the
		// Google Maps marker drawn for it; only visible ones count, the first match is returned,
		// else null.
		Field real = MarkerManager.class.getDeclaredField("real");
		real.setAccessible(true);
		for (Map.Entry<Marker, com.google.android.gms.maps.model.Marker> e
				: ((Map<Marker, com.google.android.gms.maps.model.Marker>) real.get(map.getMarkerManager())).entrySet())
			if (e.getValue().isVisible() && (e.getKey() == marker || e.getKey().isCluster() && e.getKey().getMarkers().contains(marker)))
				return e.getKey();
		return null;
	}

	// An SMS-DELIVER PDU (3GPP TS 23.040) from an alphanumeric sender, text in the GSM 7-bit alphabet.
	private static byte[] smsPdu(String from, String text) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(0x00); // no service centre address
		b.write(0x04); // SMS-DELIVER
		// For "QUANOTO", 7 characters × 7 bits = 49 bits, and (49 + 3) / 4 = 13 semi-octets.
		b.write((from.length() * 7 + 3) / 4); // address length in semi-octets
		b.write(0xD0); // alphanumeric address
		b.write(pack(from), 0, pack(from).length);
		b.write(0x00); // protocol id
		b.write(0x00); // GSM 7-bit
		b.write(new byte[] {0x62, 0x21, 0x71, 0x21, 0, 0, 0}, 0, 7); // time stamp
		// With 7-bit text the length counts characters, not bytes.
		b.write(text.length());
		b.write(pack(text), 0, pack(text).length);
		return b.toByteArray();
	}

	private static byte[] pack(String s) {
		// ceil(7n / 8) bytes: 7 characters give (49 + 7) / 8 = 7 bytes.
		byte[] out = new byte[(s.length() * 7 + 7) / 8];
		for (int i = 0; i < s.length(); i++) {
			// Character i starts at bit i*7: for i = 1, bit 7 of byte 0.
			int c = s.charAt(i), bit = i * 7 % 8, at = i * 7 / 8;
			// Bits that spill past 8 are dropped when the result is stored in the byte.
			out[at] |= c << bit;
			// Seven bits starting at bit 2 or above run past the byte, so the high bits go into
			// the next one; at bit 0 or 1 they fit.
			if (bit > 1)
				out[at + 1] |= c >> (8 - bit);
		}
		return out;
	}
}
