/*
 * Handles the phone-number step. The prefix is pre-filled from the SIM's country code and locked
 * when the table has an entry. The watcher enables the send button and mirrors "prefix number"
 * into a confirmation label. Sending goes through a chain: a terms dialog, then an SMS permission
 * check, then requestCode. requestCode validates the fields, normalises the prefix and posts it
 * with the full number. On a non-empty reply it stores the number in the activity and in shared
 * preferences, sets wait_code and moves to the next step.
 */
package it.quanoto.app.firstconfig;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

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

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

@SuppressLint("InflateParams")
public class WizardNumberFragment extends Fragment {
	
	/**
	 * Request code passed with the activity to ActivityCompat.requestPermissions. The grant result
	 * is therefore delivered to the host activity's permission callback.
	 */
	public static final int PERMISSION_REQUEST_SMS = 5;

    private FormEditText number;
	private FormEditText prefix;
	private Button sendButton;
	private TextView confirmNumber;
	private ProgressDialog dialog;


    /**
     * Besides toggling the button, it rebuilds the confirmation text on every edit. For example,
     * prefix "+1" and number "5551234" show "+1 5551234".
     */
    private TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (number.length() > 0 && prefix.length() > 0) {
				sendButton.setEnabled(true);
                sendButton.setBackgroundResource(R.drawable.btn_shape_selector);
			}
			else {
				sendButton.setEnabled(false);
                sendButton.setBackgroundResource(R.drawable.shape_rounded_gray);
			}
			
			String val = prefix.getText().toString() + " " + number.getText().toString();
			confirmNumber.setText(val);
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}		
		@Override
		public void afterTextChanged(Editable s) {}
	};
	

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.wizard_number, null);
		this.number = v.findViewById(R.id.number);		
		this.prefix = v.findViewById(R.id.prefix);
		this.number.addTextChangedListener(watcher);
		this.prefix.addTextChangedListener(watcher);
		this.confirmNumber = v.findViewById(R.id.confirmNumberTxt);
		this.sendButton = v.findViewById(R.id.requestCode);
		// The code request starts only after the user accepts the terms dialog. Cancel does
		// nothing.
		this.sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.alert_title);
                builder.setMessage(R.string.terms_privacy_txt);
                builder.setNegativeButton(R.string.alert_cancel, null);
                builder.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkPermissions();
                    }
                });
                builder.show();
            }
		});


        Button terms = v.findViewById(R.id.terms);
        terms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), TermsActivity.class);
				startActivity(intent);
			}
		});

        Button privacy = v.findViewById(R.id.privacy_btn);
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TermsActivity.class);
                intent.putExtra("privacy", true);
                startActivity(intent);
            }
        });


		// Runs after the watcher is attached, so a pre-filled prefix also updates the confirmation
		// label.
		getPrefix();
		return v;
	}

	/**
	 * Both RECEIVE_SMS and READ_SMS must be granted to go straight to requestCode. If either is
	 * missing, both are requested and requestCode is not called here.
	 */
	private void checkPermissions() {
	    int smsReceivedPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECEIVE_SMS);
		int smsReadPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_SMS);
		if(smsReadPermission == PackageManager.PERMISSION_GRANTED && smsReceivedPermission == PackageManager.PERMISSION_GRANTED) {
			requestCode();
		}
		else {
			ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS}, PERMISSION_REQUEST_SMS);
        }
	}


    /**
     * Sends nothing unless validateFields passes. The prefix and number are captured in final
     * locals for use by the Volley callbacks.
     */
    public void requestCode() {
		if (validateFields()) {
			String pref = this.prefix.getText().toString();
			final String num = this.number.getText().toString();

			// A leading "00" becomes "+", so "0044" is sent as "+44". The phone is the prefix and
			// number joined with no space.
			if (pref.startsWith("00")) pref = "+" + pref.substring(2);
			final String prex = pref;			
			
			final RequestCode reqCode = new RequestCode();
			reqCode.setPrex(pref);
			reqCode.setTelefono(pref + num);
			
			this.dialog = ProgressDialog.show(getActivity(), "", getString(R.string.request_loading));
			StringRequest request = new StringRequest(Request.Method.POST, Constants.getREQ_CODE_URL(), new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					Utils.Log("###requestCode: " + response);
					dialog.dismiss();
					int errMess = R.string.req_code_generic_error;
					boolean error = true;
					// Any non-blank reply counts as success, and its content is not read. The
					// number stored in the activity and in preferences uses the normalised prefix.
					if (response != null && response.trim().length() > 0) {
						error = false;
                        NewWizardActivity act = (NewWizardActivity) getActivity();
                        act.setTelefono(prex + num);
                        act.setPrex(prex);
                        act.nextStep();

                        SharedPreferences prefs = act.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
                        prefs.edit().putString("telefono", prex + num).apply();
                        // wait_code records that a code was requested. The activation step removes
                        // it once the code is accepted.
                        prefs.edit().putBoolean("wait_code", true).apply();
                    }
					if (error) {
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
					Utils.Log("###requestCode: " + error.getMessage());
					dialog.dismiss();
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.alert_title);
					builder.setMessage(R.string.req_code_generic_error);
					builder.setNegativeButton(R.string.alert_close, null);
					builder.show();
				}
		    }) {
				@Override
			    public String getBodyContentType() {
			        return "application/json"; 
			    }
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

		    // Uses the shared timeout with Volley's default retries and backoff, and no caching,
		    // so every tap reaches the server.
		    request.setRetryPolicy(new DefaultRetryPolicy(Constants.TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		    request.setShouldCache(false);
		    RequestLoader.getInstance(getActivity().getApplicationContext()).getQueue().add(request);
		}
	}


	// Fills the prefix from the SIM's country code (MCC) using the bundled prefix table
	private void getPrefix() {
		TelephonyManager tm = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);		
		int simState = tm.getSimState();
	    // Only a SIM in the READY state is read. The first three characters of the operator string
	    // are the MCC.
	    if (simState == TelephonyManager.SIM_STATE_READY) {
	        try {
	        	String code = tm.getSimOperator();
	        	String mcc = code.substring(0, 3);
	        	InputStream is = getActivity().getAssets().open("json/prefissi.json");
	            BufferedReader streamReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
	            StringBuilder responseStrBuilder = new StringBuilder();
	            String inputStr;
	            while ((inputStr = streamReader.readLine()) != null) {
	                responseStrBuilder.append(inputStr);
				}
	            streamReader.close();
	            
	            JSONObject json = new JSONObject(responseStrBuilder.toString());
	            // If the MCC has no entry, getString throws; the catch leaves the prefix empty and
	            // editable.
	            String prex = json.getString(mcc);
	            this.prefix.setText(prex);
	            // A prefix found in the table is locked so the user cannot change it.
	            if (prex != null && prex.length() > 0) {
	            	this.prefix.setEnabled(false);
				}
	        } catch (Exception e) {
	           e.printStackTrace();
			}
	    }
	}
	
	
	public boolean validateFields() {
		boolean valid = true;
		String pref = this.prefix.getText().toString();
		boolean validity = this.number.testValidity();
		String num = this.number.getText().toString(); 
		// Rejects the input when the number fails FormEditText validation or starts with "00" or
		// "+". It also rejects a prefix that is empty, does not start with "00" or "+", or is six
		// or more characters long. So "0039" is accepted and "+12345" is not.
		if (!validity || num.startsWith("00") || num.startsWith("+") || pref.isEmpty() || (!pref.startsWith("00") && !pref.startsWith("+")) || pref.length() >= 6) {
			// When the number itself is invalid, no toast is shown. Otherwise a number starting
			// with "00" or "+" shows the number message, and any other failure is blamed on the
			// prefix.
			if (validity) {
				if (num.startsWith("00") || num.startsWith("+")) {
					Toast.makeText(getActivity(), getString(R.string.register_number_error), Toast.LENGTH_LONG).show();
				}
				else {
					Toast.makeText(getActivity(), getString(R.string.register_prefix_error), Toast.LENGTH_LONG).show();
				}
			}
			valid = false;
		}
		else {
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.number.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(this.prefix.getWindowToken(), 0);
		}		
		return valid;
	}
}
