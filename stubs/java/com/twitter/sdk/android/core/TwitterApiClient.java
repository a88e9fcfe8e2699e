// Stand-in for Twitter Kit's TwitterApiClient (Twitter's API cannot be reached here): the account
// service answers with the stand-in account.
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.models.User;

public class TwitterApiClient {

	public AccountService getAccountService() {
		return new AccountService();
	}

	public class AccountService {
		public void verifyCredentials(Boolean includeEntities, Boolean skipStatus, Callback<User> cb) {
			cb.success(new Result<User>(new User()));
		}
	}
}
