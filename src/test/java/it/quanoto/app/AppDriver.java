package it.quanoto.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import server.StubServer;

/**
 * Plays the host's part for the job tests: one stand-in server for the JVM, the app's own base_url
 * setting pointed at it before the app starts, and the launcher's and the system's part in starting
 * the activities and services the app asks for.
 */
public class AppDriver {

	public static StubServer server;

	public static StubServer server() {
		if (server == null) {
			try {
				server = StubServer.start(0, new File("src/test/resources/events.json"));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			String port = server.getBaseUrl().replaceAll(".*:", "");
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", port);
		}
		return server;
	}

	/** Writes the app's setting and starts the application as the process start would. */
	public static Application startApp() {
		server();
		Application app = RuntimeEnvironment.getApplication();
		prefs().edit().putString("base_url", server.getBaseUrl()).commit();
		app.onCreate();
		return app;
	}

	public static android.content.SharedPreferences prefs() {
		Context c = RuntimeEnvironment.getApplication();
		return c.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
	}

	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent);
		return c.setup().get();
	}

	/** Starts the activity the given one asked for, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Activity from, Class<T> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null)
			next = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next == null || !next.getComponent().getClassName().equals(expected.getName()))
			throw new AssertionError("expected " + expected.getSimpleName() + ", started " + next);
		return launch(expected, next);
	}

	/** Lets the main looper and the network run until the condition holds (at most 15 s). */
	public static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Lets delayed main-looper work (handlers posted with a delay) run. */
	public static void advance(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
	}
}
