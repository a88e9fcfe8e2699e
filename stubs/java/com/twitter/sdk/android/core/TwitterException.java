// Stand-in for Twitter Kit's TwitterException: a failed call.
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {
}
