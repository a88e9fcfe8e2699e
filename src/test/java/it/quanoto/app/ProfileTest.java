/*
 * Robolectric tests of the profile, social sign-in, logout, settings and filter screens. Each test
 * drives the app through its menu and checks the result on the server or in the app's preferences.
 * The helpers read a user's details, the flocks near a point, the people count of the first flock,
 * the first row of the map's group list, and the counts drawn on flock pins. person registers a
 * user with a sex, an optional birth date and a fixed position, so the filter test has people to
 * count.
 */
package it.quanoto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListView;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.google.android.gms.maps.SupportMapFragment;
import com.twitter.sdk.android.Twitter;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Arrays;

import it.quanoto.app.beans.Flock;
import it.quanoto.app.beans.Utente;
import it.quanoto.app.firstconfig.NewWizardActivity;
import it.quanoto.app.menufragments.FragmentHostActivity;
import it.quanoto.app.menufragments.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	static JsonObject details(String id) {
		// Fetches the user's details by GET and parses them as a JSON object.
		return JsonParser.parseString(AppDriver.get("/getuserDetails/" + id)).getAsJsonObject();
	}

	@Test
	public void profileChangesReachTheServer() throws Exception {
		final String id = AppDriver.newSignedInUser("+3933130001", "carla");
		MainActivity main = AppDriver.startMain(53.0, 10.0);
		AppDriver.menu(main, R.id.menuProfile);
		FragmentHostActivity host = AppDriver.follow(main, FragmentHostActivity.class);
		assertEquals("carla", ((EditText) host.findViewById(R.id.usernameET)).getText().toString());

		host.findViewById(R.id.ageButton).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so 2 is March, and the server stores 1990-03-05 at
		// midnight UTC.
		date.updateDate(1990, 2, 5);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.findViewById(R.id.nat_button).performClick();
		AppDriver.advance(100);
		// Picks the nationality from the list dialog by its label.
		AppDriver.clickItem((AlertDialog) ShadowDialog.getLatestDialog(), "Italy");
		// Each radio click is checked below against a request value taken from the resources.
		host.findViewById(R.id.radioButton2).performClick();
		host.findViewById(R.id.radioButton4).performClick();
		host.findViewById(R.id.radioButton6).performClick();
		((EditText) host.findViewById(R.id.usernameET)).setText("carlotta");

		// The camera's part: the photo written where the app asked.
		host.findViewById(R.id.buttonImage).performClick();
		// The first entry of the image dialog starts a camera intent, whose EXTRA_OUTPUT Uri is
		// where the photo is expected.
		AppDriver.clickItem((AlertDialog) ShadowDialog.getLatestDialog(), host.getResources().getStringArray(R.array.group_image)[0]);
		Intent camera = shadowOf(host).getNextStartedActivityForResult().intent;
		Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		// The Uri's DATA column gives the file path; the JPEG written there is what the app reads
		// after the result.
		Cursor row = host.getContentResolver().query((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
				new String[] {MediaStore.Images.Media.DATA}, null, null, null);
		row.moveToFirst();
		File file = new File(row.getString(0));
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The result carries no data, so the app has to use its own output Uri.
		shadowOf(host).receiveResult(camera, Activity.RESULT_OK, null);

		AppDriver.menu(host, R.id.update);
		// Saved on the server, and by the app once the server's reply reaches it.
		AppDriver.waitFor(() -> "carlotta".equals(AppDriver.prefs().getString("username", null)));
		JsonObject user = details(id);
		assertEquals("carlotta", user.get("username").getAsString());
		assertEquals("1990-03-05T00:00:00.000Z", user.get("datanascita").getAsString());
		assertEquals("Italy", user.get("nazionalita").getAsString());
		assertEquals(host.getString(R.string.female_request_value), user.get("sesso").getAsString());
		assertEquals(host.getString(R.string.couple_request_value), user.get("situazionesentimentale").getAsString());
		assertEquals(host.getString(R.string.like_women_request_value), user.get("orientamentosessuale").getAsString());
		// The uploaded photo is served under the user's id.
		AppDriver.waitFor(() -> AppDriver.get("/userimage/" + id + ".jpg") != null);

		// A name under 4 characters is not sent; the field shows the saved one again.
		((EditText) host.findViewById(R.id.usernameET)).setText("al");
		// Toasts are counted first, so the wait below needs a new one to appear.
		int toasts = ShadowToast.shownToastCount();
		AppDriver.menu(host, R.id.update);
		assertEquals("carlotta", ((EditText) host.findViewById(R.id.usernameET)).getText().toString());
		AppDriver.waitFor(() -> ShadowToast.shownToastCount() > toasts);
		// The server keeps the old name.
		assertEquals("carlotta", details(id).get("username").getAsString());
	}

	@Test
	public void facebookAndTwitterSignInShowTheName() {
		AppDriver.newSignedInUser("+3933130002", "dario");
		MainActivity main = AppDriver.startMain(53.0, 10.1);
		AppDriver.menu(main, R.id.menuSocial);
		FragmentHostActivity host = AppDriver.follow(main, FragmentHostActivity.class);
		assertEquals(View.GONE, host.findViewById(R.id.fb_loggedIn).getVisibility());

		// Facebook's part after the login button: the signed-in token and profile.
		host.findViewById(R.id.fb_button).performClick();
		// The login button only starts Facebook's activity; the token and profile are then set
		// directly.
		assertEquals(FacebookActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		AccessToken.setCurrentAccessToken(new AccessToken("token", FacebookSdk.getApplicationId(), "4242",
				Arrays.asList("publish_actions"), null, null, null, null));
		Profile.setCurrentProfile(new Profile("4242", "Dario", null, "Neri", "Dario Neri", null));
		AppDriver.advance(100);
		// Setting the profile is enough for the screen to show the logged-in view with the full
		// name.
		assertEquals(View.VISIBLE, host.findViewById(R.id.fb_loggedIn).getVisibility());
		assertEquals("Dario Neri", ((TextView) host.findViewById(R.id.username)).getText().toString());

		host.findViewById(R.id.tw_button).performClick();
		// The Twitter button shows its logged-in view with the active session's user name.
		assertEquals(View.VISIBLE, host.findViewById(R.id.tw_loggedIn).getVisibility());
		assertEquals(Twitter.getSessionManager().getActiveSession().getUserName(),
				((TextView) host.findViewById(R.id.tw_username)).getText().toString());
	}

	@Test
	public void logoutReturnsToTheWizard() {
		AppDriver.newSignedInUser("+3933130003", "ivo");
		MainActivity main = AppDriver.startMain(53.0, 10.2);
		AppDriver.menu(main, R.id.menuProfile);
		FragmentHostActivity host = AppDriver.follow(main, FragmentHostActivity.class);
		host.findViewById(R.id.logout_button).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.advance(100);
		// Confirming the logout finishes the host and then main, and starts the wizard; the user
		// id and the account flag are cleared from preferences.
		assertTrue(host.isFinishing());
		AppDriver.returnTo(host, main);
		assertTrue(main.isFinishing());
		AppDriver.follow(main, NewWizardActivity.class);
		assertNull(AppDriver.prefs().getString("user_id", null));
		assertFalse(AppDriver.prefs().getBoolean("account_completed", false));
	}

	/** The flocks the server has within 1 km of the point. */
	static JsonArray flocksAt(LatLng p) {
		return JsonParser.parseString(AppDriver.post("/getFlocks", "{\"lat\":" + p.latitude + ",\"lng\":" + p.longitude
				+ ",\"distance\":1}")).getAsJsonArray();
	}

	static int people(JsonArray flocks) {
		// An empty result counts as 0 people; otherwise only the first flock is read.
		return flocks.size() == 0 ? 0 : flocks.get(0).getAsJsonObject().get("peoplesnumber").getAsInt();
	}

	/** The first group of the map's group list, as its row shows it. */
	static String firstGroup(MainActivity main) {
		ListView list = (ListView) main.findViewById(R.id.groupListView);
		// Returns null while the list has no adapter or is empty; otherwise it draws row 0 fresh
		// to read its name.
		if (list.getAdapter() == null || list.getAdapter().getCount() == 0)
			return null;
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.userName)).getText().toString();
	}

	@Test
	public void settingsMoveTheReportedPositionAndSwitchUser() {
		AppDriver.newSignedInUser("+3933130004", "elena");
		String other = AppDriver.registerUser("+3933130005", "fabio13");
		AppDriver.group(other, "Fabio13's friends");
		// The home saved on an earlier visit to the settings.
		AppDriver.prefs().edit().putFloat("home_lat", 53.3f).putFloat("home_lon", 14.3f).commit();
		final MainActivity main = AppDriver.startMain(53.0, 14.0);
		// Waits for the app's own flock before opening settings.
		AppDriver.waitFor(() -> main.getMyFlock() != null);

		AppDriver.menu(main, R.id.menuSettings);
		SettingsActivity settings = AppDriver.follow(main, SettingsActivity.class);
		// Saved at once, before the map shows the pin: the home stays.
		settings.findViewById(R.id.button1).performClick();
		AppDriver.advance(300);
		settings.findViewById(R.id.switchFake).performClick();
		AppDriver.advance(1000);
		// The user drags the home pin 150 px right and up, then saves.
		SupportMapFragment map = (SupportMapFragment) settings.getSupportFragmentManager().findFragmentById(R.id.map_fragment);
		Point pin = map.getMap().getProjection().toScreenLocation(new LatLng(53.3f, 14.3f));
		// The target point is 150 px right of and 160 px above the pin's screen point. The drag
		// starts 10 px above that point and moves 150 px each way, so it ends on the same target.
		LatLng home = map.getMap().getProjection().fromScreenLocation(new Point(pin.x + 150, pin.y - 160));
		AppDriver.drag(map.getView(), pin.x, pin.y - 10, pin.x + 150, pin.y - 160);
		settings.findViewById(R.id.button1).performClick();
		AppDriver.advance(1000);
		AppDriver.back(settings);
		AppDriver.returnTo(settings, main);
		// Saved with the fake position on: the one flock at the new home is the app's own, and the
		// map lists no group.
		AppDriver.waitFor(() -> flocksAt(home).size() == 1);
		assertEquals(main.getMyFlock(), flocksAt(home).get(0).getAsJsonObject().get("_id").getAsString());
		assertNull(firstGroup(main));

		// Another user from the list: the map shows that user's groups.
		AppDriver.menu(main, R.id.menuSettings);
		settings = AppDriver.follow(main, SettingsActivity.class);
		settings.findViewById(R.id.listButton).performClick();
		final ListView users = (ListView) settings.findViewById(R.id.userList);
		AppDriver.waitFor(() -> users.getAdapter() != null);
		for (int i = 0; i < users.getAdapter().getCount(); i++)
			if ("fabio13".equals(((Utente) users.getAdapter().getItem(i)).getUsername()))
				shadowOf(users).performItemClick(i);
		AppDriver.back(settings);
		AppDriver.returnTo(settings, main);
		// Switched to the other user: the map lists that user's group, and the home flock counts 2
		// people.
		AppDriver.waitFor(() -> "Fabio13's friends".equals(firstGroup(main)) && people(flocksAt(home)) == 2);
		AppDriver.waitFor(() -> "fabio13".equals(String.valueOf(main.getSupportActionBar().getSubtitle())));

		// The fake position off: the user is back, at the device's position.
		AppDriver.menu(main, R.id.menuSettings);
		settings = AppDriver.follow(main, SettingsActivity.class);
		settings.findViewById(R.id.switchFake).performClick();
		AppDriver.back(settings);
		AppDriver.returnTo(settings, main);
		// With the fake position off, the home flock and the flock at the device's position have
		// one person each, and no group is listed.
		AppDriver.waitFor(() -> firstGroup(main) == null && people(flocksAt(home)) == 1 && people(flocksAt(new LatLng(53.0, 14.0))) == 1);
	}

	/** The counts the map's flock pins show: "matching of all" on a filtered pin. */
	static List<String> flockPins(MainActivity main) {
		List<String> pins = new ArrayList<>();
		for (com.androidmapsextensions.Marker m : AppDriver.demo(main).map.getMarkers())
			if (m.getData() instanceof Flock) {
				Flock f = (Flock) m.getData();
				// For example, an active filter matching 2 of 4 gives "2 of 4"; without a filter
				// the pin shows just "4".
				pins.add((f.isFilterActive() ? f.getFiltered() + " of " : "") + f.getPeoplesnumber());
			}
		return pins;
	}

	static void person(String tel, String name, String sex, String born) {
		String id = AppDriver.registerUser(tel, name);
		// A null birth date leaves datanascita out of the update.
		AppDriver.put("/updUser/" + id, "{\"sesso\":\"" + sex + "\"" + (born == null ? "" : ",\"datanascita\":\"" + born + "\"") + "}");
		// Everyone is placed at the point where the signed-in user starts, so the map shows a
		// single pin.
		AppDriver.setPosition(id, 53.0, 20.0);
	}

	@Test
	public void filterShowsTheMatchingCountsOnTheFlockPins() {
		person("+3933130006", "ugo", "male", "1/1/1970");
		person("+3933130007", "vera", "female", "1/1/1995");
		// A woman who skipped her birthday.
		person("+3933130009", "zoe", "female", null);
		AppDriver.newSignedInUser("+3933130008", "gina");
		final MainActivity main = AppDriver.startMain(53.0, 20.0);
		// Three placed people plus this user give one pin of 4.
		AppDriver.waitFor(() -> flockPins(main).equals(Arrays.asList("4")));
		AppDriver.menu(main, R.id.menuFilters);
		View form = main.findViewById(R.id.filterContainer);
		assertEquals(View.VISIBLE, form.getVisibility());

		form.findViewById(R.id.buttonUpdate).performClick();
		// Updating with nothing selected is refused with a toast and leaves the filter off.
		assertEquals(main.getString(R.string.error_filter_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFilterActive());

		form.findViewById(R.id.checkBox2).performClick();
		form.findViewById(R.id.buttonUpdate).performClick();
		assertEquals(View.GONE, form.getVisibility());
		// With one box ticked, two of the four people match.
		AppDriver.waitFor(() -> flockPins(main).equals(Arrays.asList("2 of 4")));

		AppDriver.menu(main, R.id.menuFilters);
		form.findViewById(R.id.buttonReset).performClick();
		AppDriver.waitFor(() -> flockPins(main).equals(Arrays.asList("4")));
		// The youngest age dragged to about 45: only the man born in 1970.
		View ages = form.findViewById(R.id.minAge);
		// Drags the minimum-age thumb from the left edge to 45% of the width, at mid-height.
		AppDriver.drag(ages, 0, ages.getHeight() / 2f, ages.getWidth() * 0.45f, ages.getHeight() / 2f);
		form.findViewById(R.id.buttonUpdate).performClick();
		AppDriver.waitFor(() -> flockPins(main).equals(Arrays.asList("1 of 4")));
	}
}
