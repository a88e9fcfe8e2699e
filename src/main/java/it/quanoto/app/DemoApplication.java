/*
 * Process-wide application object that sets the server base URL from saved preferences at
 * start-up, initialises Twitter through Fabric, and hands out lazily created Picasso and analytics
 * Tracker instances plus a static FriendGroup holder.
 */
package it.quanoto.app;

import android.app.Application;
import android.content.SharedPreferences;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Fabric;

import it.quanoto.app.beans.FriendGroup;
import it.quanoto.app.utils.Constants;

public class DemoApplication extends Application {
	
	private static final String TWITTER_KEY = "YOUR_TWITTER_KEY";
    private static final String TWITTER_SECRET = "YOUR_TWITTER_SECRET";
    
    /**
     * Static, so one value is shared by all callers in the process; it lives only in memory.
     */
    private static FriendGroup drinGroup;
    
	private Tracker mTracker;


	private Picasso picasso;
	
	/**
	 * The first call builds a Picasso with an OkHttp downloader on the application context; later
	 * calls return that same instance.
	 */
	public Picasso getPicassoIstance(){
		if (picasso == null) {
			Picasso.Builder myPicassoBuilder = new Picasso.Builder(getApplicationContext());
			picasso = myPicassoBuilder.downloader(new OkHttpDownloader(getApplicationContext())).build();

		}
		return picasso;
	}

	 /**
	  * Synchronized so two threads calling first cannot each create a tracker.
	  */
	 synchronized public Tracker getDefaultTracker() {
		 if (mTracker == null) {
			 GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			 mTracker = analytics.newTracker(R.xml.global_tracker);
		 }
		 return mTracker;
	 }


	@Override
	public void onCreate() {
    	
    	SharedPreferences myPrefs = getSharedPreferences("shared_preferences",
				MODE_PRIVATE);
    	
    	// A null default means an absent key leaves Constants.BASE_SERVER_URL at its existing
    	// value.
    	String baseUrl = myPrefs.getString("base_url", null);
    	if(baseUrl != null) {
			Constants.BASE_SERVER_URL = baseUrl;
		}
    	
		super.onCreate();
        TwitterAuthConfig authConfig = new TwitterAuthConfig(TWITTER_KEY, TWITTER_SECRET);
        Fabric.with(this, new Twitter(authConfig));
    }

	public static FriendGroup getDrinGroup() {
		return drinGroup;
	}

	public static void setDrinGroup(FriendGroup drinGroup) {
		DemoApplication.drinGroup = drinGroup;
	}
}
