/*
 * Shows two radio groups, one for the situation and one for the orientation. The host activity's
 * menu is shown once both groups have a selection. updateInfo copies each chosen option to the
 * activity as a localized string value, and controlVisibility always reports true.
 */
package it.quanoto.app.firstconfig;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import it.quanoto.app.R;

@SuppressLint("InflateParams")
public class WizardSexFragment extends Fragment {
	
	private RadioGroup group1;
	private RadioGroup group2;
	

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.wizard_sex, null);
		
		this.group1 = v.findViewById(R.id.radioGroup1);
		this.group2 = v.findViewById(R.id.radioGroup2);
		
		this.group1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// getCheckedRadioButtonId returns -1 when nothing is checked, so a positive id
				// means the other group already has a selection. This listener only ever turns the
				// menu on.
				if (group2.getCheckedRadioButtonId() > 0) {
                    ((NewWizardActivity) getActivity()).setMenuVisibility(true);
                }
			}
		});
		
		this.group2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (group1.getCheckedRadioButtonId() > 0) {
					((NewWizardActivity)getActivity()).setMenuVisibility(true);
                }
			}
		});
		
		return v;
	}
	

	public void updateInfo(NewWizardActivity activity) {
		if (this.group1.getCheckedRadioButtonId() > 0) {
			// radioButton1 maps to the single value and any other button to the couple value. A
			// group with no selection leaves the activity's field untouched.
			activity.setSitSex(this.group1.getCheckedRadioButtonId() == R.id.radioButton1 ? getString(R.string.single_request_value) : getString(R.string.couple_request_value));
		}
		if (this.group2.getCheckedRadioButtonId() > 0) {
			// radioButton3 maps to the like-men value and any other button to the like-women
			// value.
			activity.setOrientSex(this.group2.getCheckedRadioButtonId() == R.id.radioButton3 ? getString(R.string.like_men_request_value) : getString(R.string.like_women_request_value));
		}
	}


    public boolean controlVisibility() {
        return true;
    }
}
