// Stand-in for Twitter Kit's TwitterCore (Twitter's service cannot be reached here): holds the
// sign-in sessions in memory and gives an API client for the active one.
package com.twitter.sdk.android.core;

public class TwitterCore {

	private static TwitterCore instance;

	private final SessionManager<TwitterSession> sessionManager = new SessionManager<TwitterSession>();

	public static synchronized void start() {
		if (instance == null) {
			instance = new TwitterCore();
		}
	}

	public static synchronized TwitterCore getInstance() {
		if (instance == null) {
			throw new IllegalStateException("Must start Twitter Kit with Fabric.with() first");
		}
		return instance;
	}

	public SessionManager<TwitterSession> getSessionManager() {
		return sessionManager;
	}

	public TwitterApiClient getApiClient() {
		return new TwitterApiClient(sessionManager.getActiveSession());
	}
}
