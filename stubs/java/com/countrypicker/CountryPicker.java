// Replacement for the country picker library's CountryPicker (not served): a dialog listing the
// countries java.util.Locale knows by display name, sorted; a choice is reported to the listener
// and closes the dialog.
package com.countrypicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class CountryPicker extends DialogFragment {

	private CountryPickerListener listener;

	public void setListener(CountryPickerListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String[] codes = Locale.getISOCountries();
		final Collator collator = Collator.getInstance();
		Arrays.sort(codes, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				return collator.compare(name(a), name(b));
			}
		});
		String[] names = new String[codes.length];
		for (int i = 0; i < codes.length; i++) {
			names[i] = name(codes[i]);
		}
		return new AlertDialog.Builder(getActivity()).setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) {
					listener.onSelectCountry(name(codes[which]), codes[which]);
				}
			}
		}).create();
	}

	private static String name(String code) {
		return new Locale("", code).getDisplayCountry();
	}
}
