/*
 * Handles the SMS activation-code step of the first-configuration wizard. The code is typed in, or
 * filled and sent at once when the activity broadcasts a received SMS code. It is posted as JSON,
 * together with the phone number held by NewWizardActivity, to the activation URL. A non-blank
 * reply other than the error token is taken as the user id. That id is saved to shared preferences
 * with the phone and email, and the wizard moves on. The doRequest flag is shared by the button,
 * the receiver and both Volley callbacks, so only one request is in flight at a time.
 */
package it.quanoto.app.firstconfig;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.andreabaccega.widget.FormEditText;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

import it.quanoto.app.R;
import it.quanoto.app.beans.RequestCode;
import it.quanoto.app.utils.Constants;
import it.quanoto.app.utils.RequestLoader;
import it.quanoto.app.utils.Utils;

import java.io.UnsupportedEncodingException;

@SuppressLint("InflateParams")
public class WizardCodeFragment extends Fragment {

    private FormEditText code;
    private ProgressDialog dialog;
    /**
     * True from the moment userActivation sends a request until its response or error callback
     * runs. While it is true, further taps or SMS broadcasts are ignored.
     */
    private boolean doRequest;
    private Button sendButton;


    /**
     * Enables the send button only while the code field holds at least one character. The gray
     * background marks the disabled state.
     */
    private TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (code.length() > 0) {
				sendButton.setEnabled(true);
                sendButton.setBackgroundResource(R.drawable.btn_shape_selector);
            } else {
				sendButton.setEnabled(false);
                sendButton.setBackgroundResource(R.drawable.shape_rounded_gray);
            }			
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}		
		@Override
		public void afterTextChanged(Editable s) {}
	};


    /**
     * Acts only while the fragment is visible. It copies the "code" extra into the field and
     * submits straight away, so no tap is needed. Setting the text also fires the watcher above.
     */
    private BroadcastReceiver smsCodeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isVisible()) {
                String codeFromSMS = intent.getStringExtra("code");
                code.setText(codeFromSMS);
                sendButton.setEnabled(true);
                userActivation();
            }
        }
    };


    /**
     * The receiver is registered on the host activity and lives from attach to detach, so it
     * exists before and after the view does.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        IntentFilter filter = new IntentFilter();
        filter.addAction("it.quanoto.app.RECEIVED_SMS_CODE");
        activity.registerReceiver(smsCodeReceiver, filter);
    }


    /**
     * Exceptions from unregistering, such as a receiver that is no longer registered, are
     * swallowed so detaching always completes.
     */
    @Override
    public void onDetach() {
        try {
            getActivity().unregisterReceiver(smsCodeReceiver);
        } catch (Exception ignored) {}
        super.onDetach();
    }


    /**
     * Each new view resets doRequest, so a recreated view starts able to send. The back button
     * casts the host to NewWizardActivity, so this fragment must run inside that activity.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wizard_code, null);
        this.doRequest = false;
        this.code = v.findViewById(R.id.code);
        this.code.addTextChangedListener(this.watcher);
        this.sendButton = v.findViewById(R.id.sendCode);
        this.sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				userActivation();
            }
        });

        Button goBack = v.findViewById(R.id.goBack);
        goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewWizardActivity) getActivity()).goBack();
            }
        });

        return v;
    }


    /**
     * Builds a RequestCode from the host's phone number and the entered code, shows a progress
     * dialog, and queues a POST. Both callbacks dismiss the dialog and clear doRequest before
     * anything else.
     */
    private void userActivation() {
		if (!this.doRequest) {
			this.doRequest = true;
			String codeStr = this.code.getText().toString();
			
			final RequestCode reqCode = new RequestCode();
            final NewWizardActivity act = (NewWizardActivity) getActivity();
			reqCode.setTelefono(act.getTelefono());
			reqCode.setCode(codeStr);
			
			this.dialog = ProgressDialog.show(getActivity(), "", getString(R.string.request_loading));
			StringRequest request = new StringRequest(Request.Method.POST, Constants.getUSER_ACTIVATION_URL(), new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					Utils.Log("###userActivation: " + response);
					dialog.dismiss();
					doRequest = false;
					int errMess = R.string.send_code_error;
					boolean error = true;
					// A null or blank reply, and the literal "ERRACTIVATION", leave error true and
					// show the alert. Any other text is taken as the user id.
					if (response != null && response.trim().length() > 0) {
						if (response.equals("ERRACTIVATION")) {
							errMess = R.string.send_code_error;
						}
						else  {
							error = false;
                            SharedPreferences prefs = act.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
                            // Surrounding quotes are stripped, so a JSON string reply such as
                            // "\"123\"" is stored as 123.
                            String userID = response.replaceAll("\"", "");
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putString("user_id", userID);
                            edit.putString("telefono", act.getTelefono());
                            edit.putString("email", act.getEmail());

                            // Clears the flag set by the number step once the code has been
                            // accepted.
                            edit.remove("wait_code");
                            edit.apply();
                            // The wizard is advanced first, and then the new user id is used to
                            // flush the address book and load the user's details.
                            act.nextStep();
                            act.flushAddressBook(userID);
                            act.getUserDetail();
                            act.setTitle(R.string.menu_profile);
                        }
					}
					// The reply can arrive after the fragment is detached, when getActivity would
					// be null, so the alert is shown only while the fragment is added.
					if (error && isAdded()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(R.string.alert_title);
						builder.setMessage(errMess);
						builder.setNegativeButton(R.string.alert_close, null);
						builder.show();
					}
				}				
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Utils.Log("###userActivation: " + error.getMessage());
					dialog.dismiss();
					doRequest = false;
					if (!isAdded())
						return;
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.alert_title);
					builder.setMessage(R.string.send_code_error);
					builder.setNegativeButton(R.string.alert_close, null);
					builder.show();
				}
		    }) {
				@Override
			    public String getBodyContentType() {
			        return "application/json"; 
			    }
				// The body is the UTF-8 bytes of reqCode serialised by Gson, which carries the
				// phone number and the code.
				@Override
				public byte[] getBody() throws AuthFailureError {					
					Gson gson = new Gson();					
					String s = gson.toJson(reqCode);
					byte[] body = null;
					try {
						body = s.getBytes("UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					return body;
				}
		    };

		    // Uses the shared timeout with Volley's default retries and backoff. Caching is off,
		    // so every submission reaches the server.
		    request.setRetryPolicy(new DefaultRetryPolicy(Constants.TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		    request.setShouldCache(false);
		    RequestLoader.getInstance(getActivity().getApplicationContext()).getQueue().add(request);
		}
	}
}
