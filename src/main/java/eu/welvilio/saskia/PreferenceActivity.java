/*
 * Builds the settings screen from R.xml.preferences and makes the "change_password_preference"
 * entry open PasswordActivity.
 */
package eu.welvilio.saskia;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;

public class PreferenceActivity extends SherlockPreferenceActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.preferences);
		
		Preference changePassword = findPreference("change_password_preference");
		// findPreference returns the entry only if the XML declares that key; the listener starts
		// PasswordActivity with the application context.
		changePassword.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				Intent changePasswordIntent = new Intent(getApplication(), PasswordActivity.class);
				startActivity(changePasswordIntent);
				
				// Returning true marks the click as handled.
				return true;
			};
			
		});
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return super.onCreateOptionsMenu(menu);
		
	}
	
}
