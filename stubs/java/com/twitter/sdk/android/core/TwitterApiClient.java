// Stand-in for Twitter Kit's TwitterApiClient (Twitter's API cannot be reached here): the account
// service answers from the session the client was made for.
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.models.User;

public class TwitterApiClient {

	private final TwitterSession session;

	public TwitterApiClient(TwitterSession session) {
		this.session = session;
	}

	public AccountService getAccountService() {
		return new AccountService();
	}

	public class AccountService {

		public void verifyCredentials(Boolean includeEntities, Boolean skipStatus, Callback<User> cb) {
			if (session == null) {
				cb.failure(new TwitterException("No active session"));
			} else {
				cb.success(new Result<User>(new User(session.getUserName(), null)));
			}
		}
	}
}
