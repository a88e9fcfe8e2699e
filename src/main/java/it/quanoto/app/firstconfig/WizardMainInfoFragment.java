/*
 * Collects the username, email and a password entered twice during registration. While both
 * password fields are non-empty, the host activity's menu is shown. validateFields checks that the
 * passwords match, the email passes its FormEditText validation and the username is longer than
 * three characters. On success it hides the keyboard for all four fields and returns true.
 * Otherwise it explains the failure in a toast and returns false.
 */
package it.quanoto.app.firstconfig;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.andreabaccega.widget.FormEditText;

import it.quanoto.app.R;

public class WizardMainInfoFragment extends Fragment {
	
	private EditText username;
	private FormEditText email;
	private EditText password;
	private EditText controlPassword;


	/**
	 * Attached to both password fields, so each edit in either field re-evaluates the menu. The
	 * menu only appears while both fields are non-empty.
	 */
	private TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (password.length() > 0 && controlPassword.length() > 0) {
                ((NewWizardActivity)getActivity()).setMenuVisibility(true);
			}
			else {
                ((NewWizardActivity)getActivity()).setMenuVisibility(false);
			}			
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}		
		@Override
		public void afterTextChanged(Editable s) {}
	};
	

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.wizard_main, null);
		this.username = v.findViewById(R.id.username);
		this.email = v.findViewById(R.id.email);
		this.password = v.findViewById(R.id.password1);
		this.password.addTextChangedListener(this.watcher);		
		this.controlPassword = v.findViewById(R.id.password2);
		this.controlPassword.addTextChangedListener(this.watcher);
		return v;
	}
	

	public boolean validateFields() {
		boolean valid = true;
		String pwd1 = this.password.getText().toString();
		String pwd2 = this.controlPassword.getText().toString();
		String usernameVal = this.username.getText().toString();
		// The username length check is strict: "abcd" (4) passes and "abc" (3) fails.
		if (pwd1.equals(pwd2) && this.email.testValidity() && usernameVal.length() > 3 ) {
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.username.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(this.email.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(this.password.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(this.controlPassword.getWindowToken(), 0);
		}
		else {
			if (email.testValidity()) {
				if (pwd1.equals(pwd2)) {
					Toast.makeText(getActivity(), getString(R.string.register_username_error), Toast.LENGTH_LONG).show();
				}
				else {
					Toast.makeText(getActivity(), getString(R.string.register_pwd_error), Toast.LENGTH_LONG).show();
				}
			}			
			valid = false;
		}		
		return valid;
	}
}
