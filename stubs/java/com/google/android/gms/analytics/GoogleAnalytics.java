package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics' GoogleAnalytics (the real library hands its hits to the Play services app, which
 * cannot run here). Its trackers keep their hits in memory.
 */
public final class GoogleAnalytics {

	private static GoogleAnalytics instance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	// The tracker's configuration resource names a tracking id, which a tracker that sends nowhere does not need.
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
