package it.quanoto.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The run (not a test, surefire leaves it out unless named): starts the stand-in server and the app from
 * the launcher, as a phone would, and prints the screen shown and the texts of its visible views.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@Test
	public void run() {
		System.out.println("Stand-in server: " + AppDriver.server().getBaseUrl());
		// A phone's SIM has its operator (here an Italian one), which the wizard's prefix is read from.
		Shadows.shadowOf((TelephonyManager) AppDriver.startApp().getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("22201");
		Activity shown = AppDriver.launch(SplashScreen.class, new Intent(Intent.ACTION_MAIN));
		AppDriver.advance(1000);
		Intent next = Shadows.shadowOf(shown).getNextStartedActivity();
		if (next != null)
			shown = AppDriver.launch(activityClass(next), next);
		System.out.println("Shown: " + shown.getClass().getName());
		print(shown.getWindow().getDecorView());
	}

	@SuppressWarnings("unchecked")
	private static Class<Activity> activityClass(Intent intent) {
		try {
			return (Class<Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	private static void print(View v) {
		if (!v.isShown())
			return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String text = t.getText().length() > 0 ? t.getText().toString() : String.valueOf(t.getHint());
			if (!text.equals("null"))
				System.out.println("  " + v.getClass().getSimpleName() + ": " + text);
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
