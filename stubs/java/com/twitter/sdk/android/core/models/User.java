// Stand-in for Twitter Kit's User model: the account a session belongs to. The stand-in account
// has no profile picture.
package com.twitter.sdk.android.core.models;

public class User {

	public String profileImageUrl;
}
