// Stand-in for Twitter Kit's User model: the account a session belongs to.
package com.twitter.sdk.android.core.models;

public class User {

	public final String screenName;
	public final String profileImageUrl;

	public User(String screenName, String profileImageUrl) {
		this.screenName = screenName;
		this.profileImageUrl = profileImageUrl;
	}
}
