// Stand-in for Twitter Kit's Twitter kit (Twitter's sign-in service cannot be reached here):
// gives TwitterCore's session manager.
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import io.fabric.sdk.android.Kit;

public class Twitter extends Kit {

	// The stand-in signs in without Twitter's service, so the keys go unused.
	public Twitter(TwitterAuthConfig authConfig) {
	}

	public static SessionManager<TwitterSession> getSessionManager() {
		return TwitterCore.getInstance().getSessionManager();
	}
}
