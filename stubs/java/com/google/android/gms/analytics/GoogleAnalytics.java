package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics' GoogleAnalytics (the real library hands its hits to the Play services app, which
 * cannot run here). Its trackers send nowhere.
 */
public final class GoogleAnalytics {

	private static final GoogleAnalytics instance = new GoogleAnalytics();

	public static GoogleAnalytics getInstance(Context context) {
		return instance;
	}

	// The tracker's configuration resource names a tracking id, which a tracker that sends nowhere does not need.
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
