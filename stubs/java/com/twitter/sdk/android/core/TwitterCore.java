// Stand-in for Twitter Kit's TwitterCore (Twitter's service cannot be reached here): holds the
// sign-in session in memory and gives an API client.
package com.twitter.sdk.android.core;

public class TwitterCore {

	private static final TwitterCore instance = new TwitterCore();

	private final SessionManager<TwitterSession> sessionManager = new SessionManager<TwitterSession>();

	public static TwitterCore getInstance() {
		return instance;
	}

	public SessionManager<TwitterSession> getSessionManager() {
		return sessionManager;
	}

	public TwitterApiClient getApiClient() {
		return new TwitterApiClient();
	}
}
