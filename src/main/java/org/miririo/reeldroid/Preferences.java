/*
 * Shows the app's preference screen from its XML resource. A change to the "port" entry is saved
 * only if its text parses as an int; otherwise a short error toast appears.
 */
package org.miririo.reeldroid;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

public class Preferences extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);

		EditTextPreference prefPort = (EditTextPreference) findPreference("port");

		prefPort.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			// only numeric port values are accepted
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				boolean r = false;
				try {
					// The parsed value is discarded; the call serves only as a check, so "8080"
					// passes and "80a" throws.
					Integer.parseInt(newValue.toString());
					r = true;
				} catch (NumberFormatException e) {
					Toast.makeText(Preferences.this.getApplicationContext(), R.string.config_error_port,  Toast.LENGTH_SHORT).show();
				}
				// Returning false rejects the change, and the stored port keeps its previous
				// value.
				return r;
			}
		});

	}
}
