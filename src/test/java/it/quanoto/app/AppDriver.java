package it.quanoto.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.app.AlertDialog;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import it.quanoto.app.menufragments.DemoFragment;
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
		controllers.clear();
		// A new process counts no started activity yet (LifecycleManager keeps the count in a static)
		// and holds no image in memory (ImageManager's instance is a static).
		try {
			java.lang.reflect.Field started = it.quanoto.app.utils.LifecycleManager.class.getDeclaredField("activeActivity");
			started.setAccessible(true);
			started.setInt(null, 0);
			java.lang.reflect.Field images = it.quanoto.app.imageloader.ImageManager.class.getDeclaredField("sInstance");
			images.setAccessible(true);
			images.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		// No Google Play services app on this device: a bind to its advertising-id service (the Facebook
		// SDK's) fails, as on such a phone, instead of connecting with a null binder.
		shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		app.onCreate();
		return app;
	}

	public static android.content.SharedPreferences prefs() {
		Context c = RuntimeEnvironment.getApplication();
		return c.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
	}

	private static final java.util.Map<Activity, ActivityController<?>> controllers = new java.util.HashMap<>();

	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent);
		controllers.put(c.get(), c);
		return c.setup().get();
	}

	/** The user goes Home: the activities, the one on top last, are paused and stopped as the system would. */
	public static void home(Activity... shown) {
		for (Activity a : shown)
			controllers.get(a).pause().stop();
	}

	/** A configuration change (the device rotates, its language changes): the activity is recreated as the system would; returns the new one. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T recreate(T activity) {
		ActivityController<T> c = (ActivityController<T>) controllers.remove(activity);
		T again = c.recreate().get();
		controllers.put(again, c);
		return again;
	}

	/** The user presses Back; an activity that finishes is paused, stopped and destroyed as the system would. */
	public static void back(Activity activity) {
		activity.onBackPressed();
		if (activity.isFinishing())
			controllers.remove(activity).pause().stop().destroy();
	}

	/** Runs the started service asked for with this action, as the system would. */
	@SuppressWarnings("unchecked")
	public static void runService(String action) {
		for (Intent i; (i = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			if (action.equals(i.getAction())) {
				try {
					Robolectric.buildIntentService((Class<android.app.IntentService>) Class.forName(i.getComponent().getClassName()), i)
							.create().handleIntent().destroy();
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
				return;
			}
		}
		throw new AssertionError("no service started for " + action);
	}

	/** Starts the activity the given one asked for, as the system would: with a copy of the intent, its extras parcelled. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Activity from, Class<T> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null)
			next = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next == null || !next.getComponent().getClassName().equals(expected.getName()))
			throw new AssertionError("expected " + expected.getSimpleName() + ", started " + next);
		android.os.Parcel parcel = android.os.Parcel.obtain();
		next.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		next = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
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

	/** A POST to the stand-in server, as another phone running the app would make it; returns the body. */
	public static String post(String path, String json) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(server().getBaseUrl() + path).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			try (OutputStream out = c.getOutputStream()) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = c.getInputStream()) {
				byte[] b = new byte[4096];
				for (int n; (n = in.read(b)) > 0;)
					body.write(b, 0, n);
			}
			return body.toString("UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Registers a phone number with the server (code request and activation); returns the user id. */
	public static String registerUser(String telefono, String username) {
		post("/reqCode", "{\"telefono\":\"" + telefono + "\",\"prex\":\"+39\"}");
		String id = post("/userActivation", "{\"telefono\":\"" + telefono + "\",\"code\":\"" + server.codeFor(telefono) + "\"}");
		put("/updUser/" + id, "{\"username\":\"" + username + "\"}");
		return id;
	}

	/** A PUT to the stand-in server, as the app's profile update makes it. */
	public static void put(String path, String json) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(server().getBaseUrl() + path).openConnection();
			c.setRequestMethod("PUT");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			try (OutputStream out = c.getOutputStream()) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
			c.getInputStream().close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Another phone's user reports a position; returns the flock id. */
	public static String setPosition(String userId, double lat, double lng) {
		return post("/setPosition", "{\"userID\":\"" + userId + "\",\"lat\":" + lat + ",\"lng\":" + lng + "}");
	}

	/** Another phone's user writes a shout; returns its id. */
	public static String addShout(String userId, String text, double lat, double lng) {
		return post("/addShout", "{\"userID\":\"" + userId + "\",\"description\":\"" + text + "\",\"lat\":" + lat + ",\"lng\":" + lng + "}");
	}

	/** Another phone's user makes a friend group with these users; returns its id. */
	public static String group(String creator, String name, String... friends) {
		StringBuilder list = new StringBuilder();
		for (String f : friends)
			list.append(list.length() == 0 ? "" : ",").append("{\"userID\":\"").append(f).append("\"}");
		return post("/addFriendsGroup", "{\"userID\":\"" + creator + "\",\"name\":\"" + name + "\",\"friends\":[" + list + "]}");
	}

	/** A registered user on this device, the preferences left as the finished sign-up wizard leaves them; returns the user id. */
	public static String newSignedInUser(String telefono, String username) {
		String id = registerUser(telefono, username);
		prefs().edit().putString("user_id", id).putString("telefono", telefono).putString("username", username)
				.putBoolean("account_completed", true).commit();
		return id;
	}

	/** The device's position, as its location providers report it. */
	public static void setLocation(double lat, double lng) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			shadowOf(lm).setProviderEnabled(provider, true);
			Location l = new Location(provider);
			l.setLatitude(lat);
			l.setLongitude(lng);
			l.setAccuracy(10);
			l.setTime(System.currentTimeMillis());
			l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
			shadowOf(lm).simulateLocation(l);
		}
	}

	/** The permissions the user grants when the app asks at its start. */
	public static void grantPermissions() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.READ_EXTERNAL_STORAGE,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_CONTACTS);
	}

	/** Starts the app from the launcher with the permissions granted, for a signed-in user; returns the map screen. */
	public static MainActivity startMain(double lat, double lng) {
		startApp();
		grantPermissions();
		setLocation(lat, lng);
		SplashScreen splash = launch(SplashScreen.class, new Intent(Intent.ACTION_MAIN));
		advance(1000);
		return follow(splash, MainActivity.class);
	}

	/** The app's options menu item, chosen as the user does. */
	public static Activity menu(Activity a, int id) {
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(a).getOptionsMenu().findItem(id));
		AppDriver.advance(100);
		return a;
	}

	/** The finished activity's result handed back to the one that started it, as the system does. */
	public static void returnTo(Activity from, Activity to) {
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		AppDriver.advance(100);
	}

	public static DemoFragment demo(MainActivity main) {
		return (DemoFragment) main.getSupportFragmentManager().findFragmentById(R.id.demoFragment);
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** A finger dragged across the view from (x1, y1) to (x2, y2). */
	public static void drag(View v, float x1, float y1, float x2, float y2) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x2, y2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x2, y2, 0));
	}

	/** The soft keyboard opens over the screen (its visible frame loses the lower part), then the emoji key is tapped; returns the emoji grid. */
	public static GridView openEmojis(View parentLayout, View key) {
		shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(parentLayout.getRootView().getHeight() - 300);
		parentLayout.getViewTreeObserver().dispatchOnGlobalLayout();
		if (key.getVisibility() != View.VISIBLE)
			throw new AssertionError("no emoji key");
		key.performClick();
		advance(1000);
		return grid(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
	}

	private static GridView grid(View v) {
		if (v instanceof GridView && ((GridView) v).getAdapter() != null && ((GridView) v).getAdapter().getCount() > 0)
			return (GridView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			GridView g = grid(((ViewGroup) v).getChildAt(i));
			if (g != null)
				return g;
		}
		return null;
	}

	public static String get(String path) {
		try (InputStream in = new URL(AppDriver.server().getBaseUrl() + path).openStream()) {
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		} catch (IOException e) {
			return null;
		}
	}

	public static void clickItem(AlertDialog d, String text) {
		ListView list = d.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				shadowOf(list).performItemClick(i);
				AppDriver.advance(100);
				return;
			}
		throw new AssertionError(text + " not in the list");
	}
}
