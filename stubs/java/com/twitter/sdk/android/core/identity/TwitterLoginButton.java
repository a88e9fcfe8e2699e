// Stand-in for Twitter Kit's TwitterLoginButton (Twitter's sign-in service cannot be reached
// here): a click signs in a session of a fixed stand-in account and hands it to the callback.
package com.twitter.sdk.android.core.identity;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterLoginButton extends Button {

	private static final String STAND_IN_USER = "standin_user";

	private Callback<TwitterSession> callback;

	public TwitterLoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (getText().length() == 0) {
			setText("Log in with Twitter");
		}
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TwitterSession session = new TwitterSession(STAND_IN_USER);
				TwitterCore.getInstance().getSessionManager().setActiveSession(session);
				callback.success(new Result<TwitterSession>(session));
			}
		});
	}

	public void setCallback(Callback<TwitterSession> callback) {
		this.callback = callback;
	}

	// The sign-in completes on the click, so there is no sign-in activity whose result to read.
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
