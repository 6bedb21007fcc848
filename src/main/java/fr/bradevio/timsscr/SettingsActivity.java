package fr.bradevio.timsscr;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import fr.bradevio.timsscr.utils.Fonctions;

import java.util.List;

/**
 * Settings screen: the headers of xml/preference_headers, each opening a PrefsFragment on the
 * preference screen that its "resource" extra names.
 */
public class SettingsActivity extends PreferenceActivity {

	/**
	 * Text and list preferences, whose summary shows their value.
	 */
	private static final String[] SUMMARY_KEYS = { "company_name", "card_reader", "card_format", "uev_begin", "uev_end" };

	/**
	 * Shows a preference's value (a list's entry) as its summary.
	 */
	private static final Preference.OnPreferenceChangeListener summaryListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			String text = value.toString();
			if (preference instanceof ListPreference) {
				ListPreference list = (ListPreference) preference;
				int index = list.findIndexOfValue(text);
				preference.setSummary(index >= 0 ? list.getEntries()[index] : null);
			} else {
				preference.setSummary(text);
			}
			return true;
		}
	};

	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.preference_headers, target);
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		return PrefsFragment.class.getName().equals(fragmentName);
	}

	public static class PrefsFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(getResources().getIdentifier(getArguments().getString("resource"), "xml",
					getActivity().getPackageName()));
			for (String key : SUMMARY_KEYS) {
				Preference preference = findPreference(key);
				if (preference != null)
					Fonctions.bindPreferenceSummaryToValue(preference, summaryListener);
			}
		}
	}
}
