// Replacement for the country picker library's CountryPickerListener (not served): told the
// chosen country's display name and ISO 3166 code.
package com.countrypicker;

public interface CountryPickerListener {

	void onSelectCountry(String name, String code);
}
