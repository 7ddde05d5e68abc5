/*
 * Shows the preference screen built from the preferences resource, plus an options menu whose
 * about and help items each open a plain dialog with the matching string, while any other item
 * falls through to the platform's handling.
 */
package com.alvevel.ringerModeTimerWidget;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;

/*
 *  Settings read by the widget: default ringer mode, duration and lock
 */
public class Settings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.about:
			new AlertDialog.Builder(this).setMessage(R.string.about).show();
			return true;
		case R.id.help:
			new AlertDialog.Builder(this).setMessage(R.string.help).show();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
