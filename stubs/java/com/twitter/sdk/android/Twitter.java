// Stand-in for Twitter Kit's Twitter kit (Twitter's sign-in service cannot be reached here):
// starting it makes TwitterCore and its session manager available.
package com.twitter.sdk.android;

import android.content.Context;

import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import io.fabric.sdk.android.Kit;

public class Twitter extends Kit {

	// The stand-in signs in without Twitter's service, so the keys go unused.
	public Twitter(TwitterAuthConfig authConfig) {
	}

	@Override
	protected void onStart(Context context) {
		TwitterCore.start();
	}

	public static SessionManager<TwitterSession> getSessionManager() {
		return TwitterCore.getInstance().getSessionManager();
	}
}
