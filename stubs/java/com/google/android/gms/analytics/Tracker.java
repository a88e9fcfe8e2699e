package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Stand-in for Google Analytics' Tracker (the real one hands its hits to the Play services app, which cannot run
 * here): the hits go nowhere, as nothing here can receive them.
 */
public class Tracker {

	public void setScreenName(String screenName) {
	}

	public void send(Map<String, String> params) {
	}
}
