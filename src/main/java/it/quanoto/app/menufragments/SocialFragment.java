/*
 * Shows the user's Facebook and Twitter login state: for each network, a panel with the user's
 * name and picture is shown when a session exists and hidden otherwise, and the SDK login buttons
 * update those panels. onCreate sets up the Facebook SDK, its callback manager and a profile
 * tracker. onCreateView inflates the layout, keeps the panels in fields and fills them through
 * handleUserInfo and handleTwitterInfo. Login results arrive in onActivityResult, which passes
 * them to both SDKs, and their asynchronous callbacks then update the same view fields.
 */
package it.quanoto.app.menufragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;
import com.twitter.sdk.android.core.models.User;

import it.quanoto.app.R;
import it.quanoto.app.imageloader.ImageManager;

public class SocialFragment extends Fragment {

	/**
	 * Receives the results that onActivityResult passes on and dispatches them to the
	 * FacebookCallback registered on the login button.
	 */
	private CallbackManager callbackManager;
	/**
	 * The two Twitter panels are always switched together in this class, one set visible as the
	 * other is set gone.
	 */
	private LinearLayout loggedIn, twLoggedIn, twLoggedOut;
	/**
	 * pb1 is hidden once a Facebook profile is shown; pb2 is hidden in onCreateView and never
	 * shown again here.
	 */
	private ProgressBar pb1, pb2;
	private ImageView userImage;
	/**
	 * Created in onCreate, started in onCreateView and stopped in onDestroy.
	 */
	private ProfileTracker profileTracker;

	public SocialFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs in onCreate, so the SDK is initialized before onCreateView uses the login button,
		// AccessToken and Profile.
		FacebookSdk.sdkInitialize(getActivity());
		callbackManager = CallbackManager.Factory.create();
		profileTracker = new ProfileTracker() {
			@Override
			protected void onCurrentProfileChanged(
					Profile oldProfile, Profile currentProfile) {

				// The profile can change after the fragment has been detached or has lost its view,
				// so views are only touched while it is added and has one.
				if(isAdded() && getView() != null)
					handleUserInfo(getView(), currentProfile);
			}
		};
	}


	//remove the profile listener before the fragment is destroyed
	@Override
	public void onDestroy() {
		super.onDestroy();
		profileTracker.stopTracking();
	}


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.social , container, false);

        //FACEBOOK
        loggedIn = (LinearLayout) v.findViewById(R.id.fb_loggedIn);
        // The tracker's callback ignores changes until getView() is non-null, so starting it here,
        // where the view is being built, loses nothing.
        profileTracker.startTracking();
        userImage = (ImageView) v.findViewById(R.id.userimage);
        pb1 = (ProgressBar) v.findViewById(R.id.progressBar1);

	    if(sessionAvailable()) {			/* If the Facebook session is available, shows the user data */
		    handleUserInfo(v, Profile.getCurrentProfile());
	    } else {
		    loggedIn.setVisibility(View.GONE);
	    }

	    LoginButton fbLogin = (LoginButton) v.findViewById(R.id.fb_button);
        // Any exception while configuring the Facebook button is only printed, so the Twitter
        // setup below still runs.
        try {
            fbLogin.setPublishPermissions("publish_actions");
            fbLogin.setFragment(this);
            fbLogin.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
	                // If the current profile is not set yet, handleUserInfo hides the panel, and
	                // the tracker's change callback fills it in once the profile arrives.
	                if(isAdded())
	                    handleUserInfo(getView(), Profile.getCurrentProfile());
                }

                // A cancelled login leaves the panels as they are.
                @Override
                public void onCancel() {

                }

                @Override
                public void onError(FacebookException exception) {
	                if(isAdded())
		                Toast.makeText(getActivity().getApplicationContext(), R.string.fb_login_ko, Toast.LENGTH_LONG).show();
                }
            });
        } catch(Exception ex) {
            ex.printStackTrace();
        }



	    // TWITTER
	    twLoggedIn = (LinearLayout) v.findViewById(R.id.tw_loggedIn);
	    twLoggedOut = (LinearLayout) v.findViewById(R.id.tw_loggedOut);
	    pb2 = (ProgressBar) v.findViewById(R.id.progressBar2);
	    pb2.setVisibility(View.GONE);

	    TwitterSession session = Twitter.getSessionManager().getActiveSession();
	    // A null active session means no Twitter user is logged in, so only the logged-out panel
	    // stays visible.
	    if (session != null) {
		    twLoggedOut.setVisibility(View.GONE);
		    handleTwitterInfo(v, session);
	    } else {
		    twLoggedIn.setVisibility(View.GONE);
	    }

	    TwitterLoginButton twLogin = (TwitterLoginButton) v.findViewById(R.id.tw_button);
	    twLogin.setCallback(new Callback<TwitterSession>() {
		    @Override
		    public void success(Result<TwitterSession> twitterSessionResult) {
			    if (isAdded()) {
			        twLoggedIn.setVisibility(View.VISIBLE);
				    twLoggedOut.setVisibility(View.GONE);
				    handleTwitterInfo(getView(), twitterSessionResult.data);
			    }
		    }

		    @Override
		    public void failure(TwitterException e) {
			    if (isAdded()) {
				    Toast.makeText(getActivity().getApplicationContext(), R.string.tw_login_ko, Toast.LENGTH_LONG).show();
			    }
		    }
	    });

	    Button twLogout = (Button) v.findViewById(R.id.tw_logout);
	    twLogout.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    // Clearing the Twitter session does not touch the WebView cookie store, so session
			    // cookies are removed as well. CookieSyncManager is created first, as older
			    // Android versions require before CookieManager is used.
			    Twitter.getSessionManager().clearActiveSession();

			    CookieSyncManager.createInstance(getActivity());
			    CookieManager cookieManager = CookieManager.getInstance();
			    cookieManager.removeSessionCookie();

			    // The Facebook panel is not affected by a Twitter logout.
			    twLoggedIn.setVisibility(View.GONE);
			    twLoggedOut.setVisibility(View.VISIBLE);
		    }
	    });

	    return v;
    }


	/**
	 * Returns true only for a token that is present and not expired; the token's permissions are
	 * not checked.
	 */
	public boolean sessionAvailable() {
		AccessToken tok = AccessToken.getCurrentAccessToken();

		if(tok != null && !tok.isExpired())
			return true;
		else
			return false;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each SDK gets the result inside its own try, so an exception in one does not keep the
		// other from receiving it.
		try {
			callbackManager.onActivityResult(requestCode, resultCode, data);
		} catch(Exception exc) {
			// Facebook onActivityResult()
		}

		try {
			// If the fragment has no view, getView() is null, the lookup throws, and the catch
			// ends the call without passing the result to the Twitter button.
			TwitterLoginButton twLogin = (TwitterLoginButton) getView().findViewById(R.id.tw_button);
			twLogin.onActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
			// Twitter onActivityResult()
		}
	}


	// Visualizza nome e profile pic dell'utente loggato con Facebook
	private void handleUserInfo(View view, Profile currentProfile) {
        // A null profile hides the Facebook panel. Otherwise the panel is shown, the spinner is
        // hidden, the picture is loaded asynchronously and the name is set right away.
        if(currentProfile != null) {
            loggedIn.setVisibility(View.VISIBLE);
            pb1.setVisibility(View.GONE);

            // Asks for a 160 by 160 pixel picture.
            Uri uri = currentProfile.getProfilePictureUri(160, 160);
            String url = uri.toString();
	        ImageManager.getInstance(getActivity()).getBitmap(url, true, new ImageManager.ImageListener() {
		        @Override
		        public void onSuccess(Bitmap bitmap) {
			        // Runs later and writes to the userImage field set by the most recent
			        // onCreateView.
			        userImage.setImageBitmap(bitmap);
		        }

		        @Override
		        public void onError() {
			        return;
		        }
	        });

	        // The name view is found in the view passed in, so callers must pass the fragment's
	        // current view.
	        TextView name = (TextView) view.findViewById(R.id.username);
            name.setText(currentProfile.getName());
        } else {
            loggedIn.setVisibility(View.GONE);
			return;
        }
    }

	private void handleTwitterInfo(final View v, TwitterSession session) {

		// The user name comes straight from the session. The picture needs a second call,
		// verifyCredentials, whose User result carries the profile image URL; a null session
		// changes nothing.
		if (session != null) {

			TextView tv = (TextView) v.findViewById(R.id.tw_username);
			tv.setText(session.getUserName());

			TwitterCore twitterCore = TwitterCore.getInstance();
			TwitterApiClient apiClient = twitterCore.getApiClient();
			apiClient.getAccountService()
					.verifyCredentials(true, true, new Callback<User>() {
						@Override
						public void success(Result<User> userResult) {

							if (userResult.data != null) {
								if(userResult.data.profileImageUrl != null) {

									ImageManager.getInstance(getActivity()).getBitmap(userResult.data.profileImageUrl, true, new ImageManager.ImageListener() {
										@Override
										public void onSuccess(Bitmap bitmap) {
											// The image can arrive after the view has been
											// destroyed, so the view is checked and the ImageView
											// is looked up again instead of being kept in a field.
											if (getView() != null) {
												ImageView image = (ImageView) getView().findViewById(R.id.tw_userimage);
												image.setScaleType(ImageView.ScaleType.CENTER_CROP);
												image.setImageBitmap(bitmap);
											}
										}

										@Override
										public void onError() {
											return;
										}
									});
								}
							}
						}

						@Override
						public void failure(TwitterException e) {
							// On failure, the user name stays shown without a picture.
							return;
						}
					});
		}
	}

}
