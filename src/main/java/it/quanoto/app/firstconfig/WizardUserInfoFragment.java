/*
 * Collects a username, email, birth date, country and sex for a setup wizard step. It tells the
 * hosting NewWizardActivity, through setMenuVisibility, whether the fields look filled. Text
 * edits, the country picker callback, the radio group and the date callback each re-run a
 * readiness check. Only the text watcher also turns the menu off. Date and country count as filled
 * once their button labels no longer match the placeholder strings, and both choices are also
 * written to the "shared_preferences" store. The activity calls updateInfo to validate the fields
 * and copy their values into itself.
 */
package it.quanoto.app.firstconfig;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.Toast;

import com.andreabaccega.widget.FormEditText;
import com.countrypicker.CountryPicker;
import com.countrypicker.CountryPickerListener;

import it.quanoto.app.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

@SuppressLint("InflateParams")
public class WizardUserInfoFragment extends Fragment {

	private Button ageBtn;
	private Button countryBtn;
	private EditText username;
	private RadioGroup radioGroup;
	private FormEditText email;
	/**
	 * Birth date as month/day/year with unpadded numbers, e.g. "3/7/1990". It is null until a date
	 * is picked.
	 */
	private String mDateString;

	/**
	 * Shared by the username and email fields; only onTextChanged does any work.
	 */
	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Runs on username and email edits. The age and country checks compare against the
			// placeholder texts, so they pass only after a date and a country have replaced the
			// button labels. A checked id of -1 means no sex is selected.
			if(username.length() > 0 
					&& !getString(R.string.wizard_select_country).equals(countryBtn.getText().toString()) 
					&& !getString(R.string.wizard_insert_age).equals(ageBtn.getText().toString()) 
					&& radioGroup.getCheckedRadioButtonId() > 0 && email.length() > 0) 

				((NewWizardActivity)getActivity()).setMenuVisibility(true);
			else
				((NewWizardActivity)getActivity()).setMenuVisibility(false);

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.wizard_user_info, null);

		ageBtn = (Button) v.findViewById(R.id.ageButton);
		countryBtn = (Button) v.findViewById(R.id.nat_button);

		username = (EditText) v.findViewById(R.id.username);
		username.addTextChangedListener(watcher);
		
		email = (FormEditText) v.findViewById(R.id.userInfoEmail);
		email.addTextChangedListener(watcher);

		ageBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no date yet, the picker opens on 1 January 1990, since month index 0 is
				// January.
				if(mDateString == null){
					DatePickerDialog dialog = new DatePickerDialog(
							getActivity(), 
							dateCallBack, 1990, 0, 1);

					dialog.show();
				} 
				else {
					// Splits mDateString back in the order onDateSet wrote it. The month is stored
					// 1-based, so "7/15/1985" reopens at year 1985, month index 6, day 15.
					StringTokenizer tok = new StringTokenizer(mDateString, "/");

					int month = Integer.valueOf(tok.nextToken());
					int day = Integer.valueOf(tok.nextToken());
					int year = Integer.valueOf(tok.nextToken());

					DatePickerDialog dialog = new DatePickerDialog(
							getActivity(), 
							dateCallBack, 
							year, month-1, day);

					dialog.show();
				}
			}
		});

		countryBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentManager manager = getActivity().getSupportFragmentManager();
				FragmentTransaction transaction = manager.beginTransaction();

				// The picker is shown by adding it through a fragment transaction tagged with its
				// canonical class name.
				CountryPicker picker = new CountryPicker();
				picker.setListener(new CountryPickerListener() {

					@Override
					public void onSelectCountry(String name, String code) {
						countryBtn.setText(name);
						
						// The country test is left out because one was just chosen. This branch
						// only turns the menu on, never off.
						if(username.length() > 0 
								&& !getString(R.string.wizard_insert_age).equals(ageBtn.getText().toString()) 
								&& radioGroup.getCheckedRadioButtonId() > 0
								&& email.length() > 0)
							((NewWizardActivity)getActivity()).setMenuVisibility(true);

						SharedPreferences prefs = getActivity().getSharedPreferences(
								"shared_preferences", 
								Context.MODE_PRIVATE);
						// commit writes synchronously before returning.
						prefs.edit().putString("nationality", name).commit();

					}
				});

				transaction.add(picker, CountryPicker.class.getCanonicalName());
				transaction.commit();

			}
		});


		// Assigned after the listeners that read radioGroup are attached; they only read it when
		// their events fire later.
		radioGroup = (RadioGroup) v.findViewById(R.id.radioGroup);
		radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(username.length() > 0 
						&& !getString(R.string.wizard_select_country).equals(countryBtn.getText().toString()) 
						&& !getString(R.string.wizard_insert_age).equals(ageBtn.getText().toString())  
						&& email.length() > 0) 
					((NewWizardActivity)getActivity()).setMenuVisibility(true);

			}
		});

		return v;
	}
	
	/**
	 * Needs a username of at least 4 characters and an email that passes FormEditText validation.
	 * On a failure it shows a toast and returns false without touching wizardActivity. mDateString
	 * is passed as is, and is null if no date was picked.
	 */
	public boolean updateInfo(NewWizardActivity wizardActivity){
		boolean infoUpdated = false;
		
		if(username.length() < 4){
			Toast.makeText(getActivity(), getString(R.string.register_username_error), 
					Toast.LENGTH_LONG).show();
		}
		else if(!email.testValidity()){
			Toast.makeText(getActivity(), getString(R.string.error_email_address_not_valid), 
					Toast.LENGTH_LONG).show();
		}
		else{
			wizardActivity.setUsername(username.getText().toString());
			wizardActivity.setEmail(email.getText().toString());
			wizardActivity.setBirthday(mDateString);
			wizardActivity.setNationality(countryBtn.getText().toString());
			// Any checked id other than radioButton1, including none, maps to the female value.
			wizardActivity.setSex(radioGroup.getCheckedRadioButtonId() == R.id.radioButton1 
					? getString(R.string.male_request_value) : getString(R.string.female_request_value));
			infoUpdated = true;
		}
		
		return infoUpdated;
	}

	protected DatePickerDialog.OnDateSetListener dateCallBack = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// monthOfYear is 0-based, so year 1990, month 0, day 1 becomes "1/1/1990".
			mDateString = (monthOfYear+1) + "/" + dayOfMonth + "/" + year;			

			try {
				// Reparses the stored string to label the button, e.g. "01 Jan 1990" in an English
				// locale. On a parse failure the label keeps its old text.
				Date d = new SimpleDateFormat("MM/dd/yyyy").parse(mDateString);
				String val = new SimpleDateFormat("dd MMM yyyy").format(d);
				ageBtn.setText(val);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Only country and sex are tested here, not username or email.
			if(!getString(R.string.wizard_select_country).equals(countryBtn.getText().toString()) 
					&& radioGroup.getCheckedRadioButtonId() > 0) 
				((NewWizardActivity)getActivity()).setMenuVisibility(true);
			
			SharedPreferences prefs = getActivity().getSharedPreferences(
					"shared_preferences", 
					Context.MODE_PRIVATE);
			// The month/day/year string is saved under the key "age".
			prefs.edit().putString("age", mDateString).commit();
		}
	};

}
