/*
 * Shows the settings screen, normally by hosting AudpPrefsFragment. If that transaction throws, it
 * loads the preference XML into the activity itself, hides the uuid, registration id, password and
 * autocomplete entries, and makes the username entry open the login screen. A change listener is
 * attached only between onResume and onPause. It refreshes the username and list-by summaries, and
 * any change makes onDestroy broadcast PREFS_CHANGED.
 */
package com.renbezo.audp;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class AudpPrefsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private boolean preferencesChanged = false;

	@SuppressLint("NewApi") @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			getFragmentManager().beginTransaction().replace(android.R.id.content, new AudpPrefsFragment()).commit();
			// On success the fallback below is skipped; the fragment then owns the preference
			// entries.
			return;
		}
		catch (Throwable throwable) {
			RenbezoUtils.logger.throwing("AudpPrefsActivity", "onCreate", throwable);
			addPreferencesFromResource(R.xml.preferences);
			// These stored values stay in the preferences but are removed from the visible screen.
			getPreferenceScreen().removePreference(findPreference(this.getString(R.string.prefs_uuid)));
			getPreferenceScreen().removePreference(findPreference(this.getString(R.string.prefs_reg_id)));
			getPreferenceScreen().removePreference(findPreference(this.getString(R.string.prefs_password)));
			getPreferenceScreen().removePreference(findPreference(this.getString(R.string.prefs_users_autocomplete)));
			Preference usernamePref = findPreference(this.getString(R.string.prefs_username));
			usernamePref.setSummary(Prefs.getUsername(this) + ". Click to change");
			usernamePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {	
				@Override
				public boolean onPreferenceClick(Preference preference) {
					startActivity(new Intent(AudpPrefsActivity.this, LoginActivity.class));
					return true;
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if(preferencesChanged) {
				sendBroadcast(new Intent("com.renbezo.audp.AudpPrefs.PREFS_CHANGED"));
			}
		}
		catch (Throwable throwable) {
			RenbezoUtils.logger.throwing("AudpPrefsActivity", "onDestroy", throwable);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// Detached on pause so no changes are handled while the screen is not in front.
			PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		}
		catch (Throwable throwable) {
			RenbezoUtils.logger.throwing("AudpPrefsActivity", "onPause", throwable);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// This is null when the fragment path was taken, because no preferences were added to
			// the activity itself.
			Preference usernamePref = findPreference(this.getString(R.string.prefs_username));
			if(usernamePref != null) {
				usernamePref.setSummary(Prefs.getUsername(this) + ". Click to change");
			}
			PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
		}
		catch (Throwable throwable) {
			RenbezoUtils.logger.throwing("AudpPrefsActivity", "onResume", throwable);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		try {
			// The listener is detached while the summaries are updated and attached again
			// afterwards.
			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

			if(key.equals(this.getString(R.string.prefs_username))) {
				Preference usernamePref = findPreference(this.getString(R.string.prefs_username));
				usernamePref.setTitle(Prefs.getPrefString(this, R.string.prefs_username));
				usernamePref.setSummary("Click to change");
			}
			else if(key.equals(this.getString(R.string.prefs_list_by))) {
				ListPreference listByPref = (ListPreference)findPreference(this.getString(R.string.prefs_list_by));
				// The stored list-by value is parsed as an index into prefs_list_by_text; for
				// example, a stored "1" shows the second label.
				listByPref.setSummary(this.getResources().getStringArray(R.array.prefs_list_by_text)[Integer.valueOf(Prefs.getPrefString(this, R.string.prefs_list_by))]);
			}

			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
			// Any changed key sets the flag, including keys with no summary handling above.
			preferencesChanged = true;
		}
		catch (Throwable throwable) {
			RenbezoUtils.logger.throwing("AudpPrefsActivity", "onSharedPreferenceChanged", throwable);
		}
	}

}
