/*
 * Static helpers for the app: a geocoding lookup that parses a web service's JSON reply, Volley
 * retry settings, a press-style scale animation, scheduling and cancelling a wake-up broadcast to
 * ControlLocationReceiver, bitmap resizing and cropping, round and framed image variants,
 * clipboard copy, and recursive view teardown. The methods keep no mutable state. The only shared
 * value is the alarm request code: setAlert and cancelAlert must build matching PendingIntents, or
 * a cancel will not find the scheduled alarm.
 */
package it.quanoto.app.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.text.ClipboardManager;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.DefaultRetryPolicy;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

	/**
	 * PendingIntents match on request code plus intent, so this value must stay the same in
	 * setAlert and cancelAlert.
	 */
	private static final int ALARM_REQUEST_CODE = 123;

	public static void Log(String tag) {
	}

	/**
	 * Builds the request from the default locale's country code and the URL-encoded address. It
	 * reads the whole body into a string and returns the "results" array only when "status" is
	 * "OK". Otherwise it returns null. Network and JSON errors reach the caller as exceptions.
	 */
	public static JSONArray getAddressFromStringHTTPRequest(String addressString) throws ClientProtocolException, IOException, JSONException {

		String country = Locale.getDefault().getCountry();
		String urlString = "https://maps.googleapis.com/maps/api/geocode/json?language=" + URLEncoder.encode(country, "UTF-8") + "&address="
			+ URLEncoder.encode(addressString, "UTF-8") + "&sensor=true";

		StringBuilder stringBuilder = new StringBuilder();
		URL url = new URL(urlString);
		URLConnection conn = url.openConnection();
		// Decoding as UTF-8 keeps non-ASCII place names intact; read() yields one char code at a
		// time, or -1 at end of stream.
		InputStreamReader inputStream = new InputStreamReader(conn.getInputStream(), "UTF-8");
		int b;
		while ((b = inputStream.read()) != -1) {
			stringBuilder.append((char) b);
		}
		inputStream.close();
		JSONObject jsonObject = new JSONObject(stringBuilder.toString());

		// getString throws JSONException if the reply has no "status" key.
		if (jsonObject.getString("status").equals("OK")) {
			return jsonObject.getJSONArray("results");
		}

		return null;

	}

	public static String getRandomID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * get request policy
	 */
	public static DefaultRetryPolicy getDefaultPolicy() {
		// Arguments are the timeout in ms, one retry and a backoff multiplier of 1.0, so a failed
		// request is tried at most twice.
		return new DefaultRetryPolicy(Constants.TIMEOUT, //
			1, //
			1.0f);
	}

	/**
	 * get animation for cover
	 *
	 * @param viewToAnimate
	 *            : view to animate
	 */
	public static AnimatorSet getCoverAnimation(View viewToAnimate) {
		// Shrinks both axes to 80% and then restores them to 100%, each phase 100 ms, for 200 ms
		// in total. The caller must start the returned set.
		AnimatorSet shrinkAnimation = new AnimatorSet();

		shrinkAnimation.playTogether(ObjectAnimator.ofFloat(viewToAnimate, "scaleX", 1.0f, 0.8f), //
			ObjectAnimator.ofFloat(viewToAnimate, "scaleY", 1.0f, 0.8f) //
		);

		shrinkAnimation.setDuration(100);

		AnimatorSet enlargeAnimation = new AnimatorSet();

		enlargeAnimation.playTogether(ObjectAnimator.ofFloat(viewToAnimate, "scaleX", 0.8f, 1.0f), //
			ObjectAnimator.ofFloat(viewToAnimate, "scaleY", 0.8f, 1.0f) //
		);

		enlargeAnimation.setDuration(100);

		AnimatorSet animationSet = new AnimatorSet();

		// playSequentially makes the enlarge phase begin only after the shrink phase ends.
		animationSet.playSequentially(shrinkAnimation, enlargeAnimation);

		return animationSet;
	}

	/**
	 * get animation for cover
	 *
	 * @param viewToAnimate
	 *            : view to animate
	 */
	public static AnimatorSet getCoverAnimation(View viewToAnimate, int animationDuration) {
		// Same bounce, but each phase lasts animationDuration ms, so 150 gives 300 ms in total.
		AnimatorSet shrinkAnimation = new AnimatorSet();

		shrinkAnimation.playTogether(ObjectAnimator.ofFloat(viewToAnimate, "scaleX", 1.0f, 0.8f), //
			ObjectAnimator.ofFloat(viewToAnimate, "scaleY", 1.0f, 0.8f) //
		);

		shrinkAnimation.setDuration(animationDuration);

		AnimatorSet enlargeAnimation = new AnimatorSet();

		enlargeAnimation.playTogether(ObjectAnimator.ofFloat(viewToAnimate, "scaleX", 0.8f, 1.0f), //
			ObjectAnimator.ofFloat(viewToAnimate, "scaleY", 0.8f, 1.0f) //
		);

		enlargeAnimation.setDuration(animationDuration);

		AnimatorSet animationSet = new AnimatorSet();

		animationSet.playSequentially(shrinkAnimation, enlargeAnimation);

		return animationSet;
	}

	/**
	 * set sleep alarm
	 */
	public static void setAlert(Context context, long delay, boolean updateStartingDate) {

		// Schedules a one-shot RTC_WAKEUP broadcast at now + delay ms. With flags 0, getBroadcast
		// reuses a matching PendingIntent, so a new call replaces the earlier alarm instead of
		// adding a second one.
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent in = new Intent(context, ControlLocationReceiver.class);
		PendingIntent pi = PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE, in, 0);

		long now = System.currentTimeMillis();

		// From API 23, setAndAllowWhileIdle lets the alarm fire during Doze; older devices use
		// plain set.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, now + delay, pi);
		} else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, now + delay, pi);
		}
	}

	/**
	 * cancel sleep alarm
	 */
	public static void cancelAlert(Context context) {
		// Rebuilds a PendingIntent equal to the one in setAlert (same receiver class and request
		// code) so AlarmManager can match and remove it.
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		Intent in = new Intent(context, ControlLocationReceiver.class);
		PendingIntent pi = PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE, in, 0);

		alarmManager.cancel(pi);
	}

	/**
	 * Resize image
	 */
	public static Bitmap resizeBitmap(Bitmap image, int maxWidth, int maxHeight, Matrix matrix) {
		Bitmap resizedBitmap = null;

		try {

			// Cover-fit crop. Example: a 1000x500 image with max 200x200 gives factors 5 and 2.5,
			// so min is 2.5 and ratio is 2. The scaled size is 420x210 (400+20 by 200+10). The
			// crop starts at (111, 6) and is exactly 200x200.
			double initial_width = image.getWidth();
			double initial_height = image.getHeight();

			// An image already within both limits is returned as the same object and is never
			// upscaled.
			if(initial_width <= maxWidth && initial_height <= maxHeight) {
				resizedBitmap = image;
			} else {

				double new_width = maxWidth, new_height = maxHeight;

				double final_width = new_width;
				double final_height = new_height;

				float scaleFactorWidth = (float) initial_width / (float) new_width;
				float scaleFactorHeight = (float) initial_height / (float) new_height;

				// Dividing by the smaller factor makes one side just meet its limit and the other
				// overshoot, so the crop has no empty edges.
				float minScaleFactor = Math.min(scaleFactorWidth, scaleFactorHeight);

				float ratioEffective = (float) initial_width / (float) initial_height;

				// scale up slightly beyond the target so the centered crop covers it fully
				new_width = initial_width / minScaleFactor + 10 * ratioEffective;
				new_height = initial_height / minScaleFactor + 10;

				Bitmap largeBm = Bitmap.createScaledBitmap(image, (int) (new_width), (int) (new_height), true);

				double PosAdjLeft = ((new_width - final_width) / 2) + 1;
				double PosAdjUp = ((new_height - final_height) / 2) + 1;

				// A non-null matrix is applied to the cropped region with filtering and can change
				// the output size.
				if(matrix == null) {
					resizedBitmap = Bitmap.createBitmap(largeBm, (int) (PosAdjLeft), (int) (PosAdjUp), (int) (final_width), (int) (final_height));
				} else {
					resizedBitmap =
						Bitmap.createBitmap(largeBm, (int) (PosAdjLeft), (int) (PosAdjUp), (int) (final_width), (int) (final_height), matrix, true);
				}
			}

		} catch(IllegalArgumentException iae) {
			// An invalid crop rectangle lands here. The fallback stretches to maxWidth x maxHeight
			// without keeping aspect ratio; if that also fails, the original is returned.
			iae.printStackTrace();
			try {
				resizedBitmap = Bitmap.createScaledBitmap(image, maxWidth, maxHeight, false);
			} catch(Exception e) {
				resizedBitmap = image;
			}
		} catch(Exception e) {
			// Any other failure returns the input unchanged, so callers cannot rely on the output
			// size.
			e.printStackTrace();
			resizedBitmap = image;
		} catch(OutOfMemoryError oome) {
			// Out of memory also falls back to the untouched input instead of crashing.
			oome.printStackTrace();
			resizedBitmap = image;
		}

		return resizedBitmap;
	}

	/**
	 * resize and round bitmap
	 */
	public static Bitmap getRoundedBitmap(Bitmap bitmap, int outerWidth, int borderThickness) {
		// The inner diameter is outerWidth minus both borders. With outer 100 and border 4 it is
		// 92, with radius 46 and centre (50, 50). The source is rescaled to a square only when its
		// width differs from that diameter.
		Bitmap resizedBitmap;
		int width = outerWidth - borderThickness * 2;
		int height = outerWidth - borderThickness * 2;
		int radius = width / 2;

		if(bitmap.getWidth() != width) {
			resizedBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
		} else {
			resizedBitmap = bitmap;
		}

		Bitmap output = Bitmap.createBitmap(outerWidth, outerWidth, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Canvas canvas = new Canvas(output);
		// Clears the ARGB_8888 canvas to fully transparent so pixels outside the circle stay
		// see-through.
		canvas.drawARGB(0, 0, 0, 0);

		paint.setStyle(Paint.Style.FILL);
		// The filled circle acts as a mask for the next draw.
		canvas.drawCircle(width / 2 + borderThickness, height / 2 + borderThickness, radius, paint);

		// SRC_IN keeps the image's pixels only where the circle was painted, clipping it round.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(resizedBitmap, borderThickness, borderThickness, paint);

		// Clearing the xfermode lets the ring draw normally. The stroke is centred on the radius,
		// so with radius 46 and width 4 it spans 44 to 48 from the centre and stays inside the 100
		// px canvas.
		paint.setXfermode(null);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.LTGRAY);
		paint.setStrokeWidth(borderThickness);
		canvas.drawCircle(width / 2 + borderThickness, height / 2 + borderThickness, radius, paint);

		return output;

	}

	/**
	 * get bitmap with border
	 */
	public static Bitmap getRectBorderedBitmap(Bitmap bmp, int imageWidth, int borderWidth) {
		// The output is the image plus borderWidth on each side. For 100 and 5 that is 110x110: a
		// light-gray fill with the image drawn on top leaves a gray frame.
		Bitmap bitmap;
		if(imageWidth == bmp.getWidth()) {
			bitmap = bmp;
		} else {
			bitmap = Bitmap.createScaledBitmap(bmp, imageWidth, imageWidth, false);
		}

		Bitmap bmpWithBorder = Bitmap.createBitmap(bitmap.getWidth() + borderWidth * 2, bitmap.getHeight() + borderWidth * 2, bitmap.getConfig());

		Canvas canvas = new Canvas(bmpWithBorder);
		canvas.drawColor(Color.LTGRAY);
		canvas.drawBitmap(bitmap, borderWidth, borderWidth, null);

		return bmpWithBorder;
	}

	/**
	 * get bitmap with border
	 */
	public static Bitmap getRectBorderedBitmap(Bitmap bmp, int imageWidth, int imageHeight, int borderWidth) {
		// Rescales only when the width differs, so a source of matching width keeps its own
		// height. The frame is black.
		Bitmap bitmap;
		if(imageWidth == bmp.getWidth()) {
			bitmap = bmp;
		} else {
			bitmap = Bitmap.createScaledBitmap(bmp, imageWidth, imageHeight, false);
		}

		Bitmap bmpWithBorder = Bitmap.createBitmap(bitmap.getWidth() + borderWidth * 2, bitmap.getHeight() + borderWidth * 2, bitmap.getConfig());

		Canvas canvas = new Canvas(bmpWithBorder);
		canvas.drawColor(Color.BLACK);
		canvas.drawBitmap(bitmap, borderWidth, borderWidth, null);

		return bmpWithBorder;
	}

	/**
	 * get bitmap with border
	 */
	public static Bitmap getRoundedBitmap(Bitmap bitmap, int outerWidth, int borderThickness, boolean isSelected) {
		// Same round crop as the three-argument version, but the ring is blue when selected and
		// dark gray otherwise.
		Bitmap resizedBitmap;
		int width = outerWidth - borderThickness * 2;
		int height = outerWidth - borderThickness * 2;
		int radius = width / 2;

		if(bitmap.getWidth() != width) {
			resizedBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
		} else {
			resizedBitmap = bitmap;
		}

		Bitmap output = Bitmap.createBitmap(outerWidth, outerWidth, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Canvas canvas = new Canvas(output);
		canvas.drawARGB(0, 0, 0, 0);

		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(width / 2 + borderThickness, height / 2 + borderThickness, radius, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(resizedBitmap, borderThickness, borderThickness, paint);

		paint.setXfermode(null);
		paint.setStyle(Paint.Style.STROKE);
		if(isSelected) {
			paint.setColor(Color.BLUE);
		} else {
			paint.setColor(Color.DKGRAY);
		}

		paint.setStrokeWidth(borderThickness);
		canvas.drawCircle(width / 2 + borderThickness, height / 2 + borderThickness, radius, paint);

		return output;

	}

	/**
	 * copy text to clipboard
	 */
	public static void copyToClipboard(String text, Context context) {
		// Before Honeycomb only android.text.ClipboardManager exists. Newer versions wrap the text
		// in a plain-text ClipData labelled "ChatMessage".
		int sdk = android.os.Build.VERSION.SDK_INT;
		if(sdk < android.os.Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(text);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			android.content.ClipData clip = android.content.ClipData.newPlainText("ChatMessage", text);
			clipboard.setPrimaryClip(clip);
		}
	}

	/**
	 * Free memory...
	 */
	public static void unbindDrawables(View view) {
		// Clearing background callbacks drops the drawables' references back to their views.
		if(view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		// Children are unbound before the group is emptied, because after removal getChildCount
		// returns zero and they would be skipped.
		if(view instanceof ViewGroup) {
			for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}

			// Exceptions are only logged, so a failed removal does not stop the teardown.
			try {
				((ViewGroup) view).removeAllViewsInLayout();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
}
