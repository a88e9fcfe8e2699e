package it.quanoto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Window;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;

import it.quanoto.app.menufragments.FragmentHostActivity;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	/** The app's options menu item, chosen as the user does. */
	static Activity menu(Activity a, int id) {
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(a).getOptionsMenu().findItem(id));
		AppDriver.advance(100);
		return a;
	}

	/** The finished activity's result handed back to the one that started it, as the system does. */
	static void back(Activity from, Activity to) {
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		AppDriver.advance(100);
	}

	static String get(String path) {
		try (InputStream in = new URL(AppDriver.server().getBaseUrl() + path).openStream()) {
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		} catch (IOException e) {
			return null;
		}
	}

	static JsonObject details(String id) {
		return JsonParser.parseString(get("/getuserDetails/" + id)).getAsJsonObject();
	}

	static void clickItem(AlertDialog d, String text) {
		ListView list = d.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				shadowOf(list).performItemClick(i);
				AppDriver.advance(100);
				return;
			}
		throw new AssertionError(text + " not in the list");
	}

	@Test
	public void profileChangesReachTheServer() throws Exception {
		final String id = AppDriver.newSignedInUser("+3933130001", "carla");
		MainActivity main = AppDriver.startMain(53.0, 10.0);
		menu(main, R.id.menuProfile);
		FragmentHostActivity host = AppDriver.follow(main, FragmentHostActivity.class);
		assertEquals("carla", ((EditText) host.findViewById(R.id.usernameET)).getText().toString());

		host.findViewById(R.id.ageButton).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(1990, 2, 5);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.findViewById(R.id.nat_button).performClick();
		AppDriver.advance(100);
		clickItem((AlertDialog) ShadowDialog.getLatestDialog(), "Italy");
		host.findViewById(R.id.radioButton2).performClick();
		host.findViewById(R.id.radioButton4).performClick();
		host.findViewById(R.id.radioButton6).performClick();
		((EditText) host.findViewById(R.id.usernameET)).setText("carlotta");

		// The camera's part: the photo written where the app asked.
		host.findViewById(R.id.buttonImage).performClick();
		clickItem((AlertDialog) ShadowDialog.getLatestDialog(), host.getResources().getStringArray(R.array.group_image)[0]);
		Intent camera = shadowOf(host).getNextStartedActivityForResult().intent;
		Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		Cursor row = host.getContentResolver().query((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
				new String[] {MediaStore.Images.Media.DATA}, null, null, null);
		row.moveToFirst();
		File file = new File(row.getString(0));
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(host).receiveResult(camera, Activity.RESULT_OK, null);

		menu(host, R.id.update);
		AppDriver.waitFor(() -> "carlotta".equals(details(id).get("username").getAsString()));
		JsonObject user = details(id);
		assertEquals("1990-03-05T00:00:00.000Z", user.get("datanascita").getAsString());
		assertEquals("Italy", user.get("nazionalita").getAsString());
		assertEquals(host.getString(R.string.female_request_value), user.get("sesso").getAsString());
		assertEquals(host.getString(R.string.couple_request_value), user.get("situazionesentimentale").getAsString());
		assertEquals(host.getString(R.string.like_women_request_value), user.get("orientamentosessuale").getAsString());
		AppDriver.waitFor(() -> get("/userimage/" + id + ".jpg") != null);

		// A name under 4 characters is not sent; the field shows the saved one again.
		((EditText) host.findViewById(R.id.usernameET)).setText("al");
		menu(host, R.id.update);
		assertEquals("carlotta", ((EditText) host.findViewById(R.id.usernameET)).getText().toString());
		AppDriver.advance(2000);
		assertEquals("carlotta", details(id).get("username").getAsString());
	}

	@Test
	public void facebookAndTwitterSignInShowTheName() {
		AppDriver.newSignedInUser("+3933130002", "dario");
		MainActivity main = AppDriver.startMain(53.01, 10.0);
		// This device has no Google Play services app: the Facebook SDK's bind to its advertising-id
		// service fails, as it does on such a phone (Robolectric would connect it with a null binder).
		shadowOf(main.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		menu(main, R.id.menuSocial);
		FragmentHostActivity host = AppDriver.follow(main, FragmentHostActivity.class);
		assertEquals(View.GONE, host.findViewById(R.id.fb_loggedIn).getVisibility());

		// Facebook's part after the login button: the signed-in token and profile.
		host.findViewById(R.id.fb_button).performClick();
		AppDriver.advance(100);
		AccessToken.setCurrentAccessToken(new AccessToken("token", FacebookSdk.getApplicationId(), "4242",
				Arrays.asList("publish_actions"), null, null, null, null));
		Profile.setCurrentProfile(new Profile("4242", "Dario", null, "Neri", "Dario Neri", null));
		AppDriver.advance(100);
		assertEquals(View.VISIBLE, host.findViewById(R.id.fb_loggedIn).getVisibility());
		assertEquals("Dario Neri", ((TextView) host.findViewById(R.id.username)).getText().toString());

		host.findViewById(R.id.tw_button).performClick();
		assertEquals(View.VISIBLE, host.findViewById(R.id.tw_loggedIn).getVisibility());
		assertTrue(((TextView) host.findViewById(R.id.tw_username)).getText().length() > 0);
	}
}
