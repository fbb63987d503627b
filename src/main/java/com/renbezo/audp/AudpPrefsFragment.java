/*
 * Builds the settings list from the preference XML, hiding the uuid, registration id, password and
 * autocomplete entries. The username entry shows the current name and opens the login screen when
 * tapped. A change listener is attached from onResume to onPause. It refreshes the username and
 * list-by summaries and records that something changed, so onDestroy broadcasts PREFS_CHANGED once
 * when the fragment goes away.
 */
package com.renbezo.audp;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AudpPrefsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	private boolean preferencesChanged = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// These entries are removed from view only; their stored values are untouched.
		getPreferenceScreen().removePreference(findPreference(this.getString(R.string.prefs_uuid)));
		getPreferenceScreen().removePreference(findPreference(this.getString(R.string.prefs_reg_id)));
		getPreferenceScreen().removePreference(findPreference(this.getString(R.string.prefs_password)));
		getPreferenceScreen().removePreference(findPreference(this.getString(R.string.prefs_users_autocomplete)));
		Preference username = findPreference(this.getString(R.string.prefs_username));
		username.setSummary(Prefs.getUsername(getActivity()) + ". Click to change");

		username.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {	
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(AudpPrefsFragment.this.getActivity(), LoginActivity.class));
				return true;
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Sent at most once per fragment lifetime, and only when at least one preference changed
		// while it was resumed.
		if(preferencesChanged)
			getActivity().sendBroadcast(new Intent("com.renbezo.audp.AudpPrefs.PREFS_CHANGED"));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so changes are observed only while the fragment
		// is in front.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		Preference username = findPreference(this.getString(R.string.prefs_username));
		// The summary is refreshed on every resume so it reflects a name changed in the login
		// screen.
		username.setSummary(Prefs.getUsername(getActivity()) + ". Click to change");
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The listener is detached for the duration of the summary update and attached again at
		// the end.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

		if(key.equals(this.getString(R.string.prefs_username))) {
			Preference username = findPreference(this.getString(R.string.prefs_username));
			username.setTitle(Prefs.getPrefString(getActivity(), R.string.prefs_username));
			username.setSummary("Click to change");
		}
		else if(key.equals(this.getString(R.string.prefs_list_by))) {
			ListPreference listBy = (ListPreference)findPreference(this.getString(R.string.prefs_list_by));
			// The stored value must parse as an integer index into prefs_list_by_text; for
			// example, "0" selects the first label.
			listBy.setSummary(this.getResources().getStringArray(R.array.prefs_list_by_text)[Integer.valueOf(Prefs.getPrefString(getActivity(), R.string.prefs_list_by))]);
		}

		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		// Set for every changed key, not only the two handled above.
		preferencesChanged = true;
	}

}
