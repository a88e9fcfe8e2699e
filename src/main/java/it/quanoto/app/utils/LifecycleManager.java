/*
 * Counts activities that are started but not yet stopped, in one static counter, to tell when the
 * app as a whole comes to the foreground or goes to the background. Each activity must call
 * onActivityStarted and onActivityStopped in pairs. The step up from zero marks foreground and the
 * return to zero marks background. Both transitions write flags to the "shared_preferences" file,
 * and going to the background with a stored user id also starts UtilIntentService to download the
 * config.
 */
package it.quanoto.app.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class LifecycleManager {

    /**
     * Number of activities between start and stop; zero means no activity is visible.
     */
    private static int activeActivity = 0;

    public static boolean onActivityStarted(Context context) {
        Utils.Log("##activeactivity="+activeActivity);
        boolean fromBackground = false;
        // Only a start that finds the counter at zero counts as a return from background, and it
        // resets send_pos_sequence to 0 for the new session.
        if(activeActivity == 0) {
            /*app went to foreground*/
            fromBackground = true;
            SharedPreferences sharedPreferences = context.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
            sharedPreferences.edit().putBoolean("app_active", true).apply();
            sharedPreferences.edit().putInt("send_pos_sequence", 0).apply();
        }
        activeActivity++;
        Utils.Log("##activeactivity="+activeActivity);
        return fromBackground;
    }

    public static void onActivityStopped(Context context) {
        Utils.Log("##activeactivity="+activeActivity);
        activeActivity--;
        // Clamping keeps an unmatched stop from pushing the count below zero, which would hide the
        // next foreground transition.
        if(activeActivity < 0) {
            activeActivity = 0;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
        // Background work runs only once a user id has been stored; without it the counter still
        // drops but no flags change.
        if(activeActivity == 0 && sharedPreferences.getString("user_id",null) != null) {
            /*app went to background*/
            sharedPreferences.edit().putBoolean("app_active", false).apply();
            sharedPreferences.edit().putLong("app_close_time", System.currentTimeMillis()).apply();
            Intent utilIntent = new Intent(context, UtilIntentService.class);
            utilIntent.setAction(UtilIntentService.ACTION_DOWNLOAD_CONFIG);
            context.startService(utilIntent);
        }
        Utils.Log("##activeactivity="+activeActivity);
    }

}
