/*
 * Picks which legal text to show from a boolean extra, and lets the action bar's up arrow close
 * the screen.
 */
package it.quanoto.app.firstconfig;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import it.quanoto.app.R;
import it.quanoto.app.utils.BaseActivity;

/**
 * Shows the terms of use, or the privacy policy when started with extra "privacy" = true.
 */
public class TermsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terms);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		TextView text = (TextView) findViewById(R.id.termsText);
		// A missing extra counts as false, so the terms text is the default.
		text.setText(getIntent().getBooleanExtra("privacy", false) ? R.string.privacy_text : R.string.terms_text);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow finishes this screen and returns to whatever started it; other items go to
		// the base class.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
