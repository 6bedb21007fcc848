/*
 * Checks the start screen and the settings. The first test checks the welcome text, the two reader
 * buttons, the GPS button hidden until gps_activation is set, the three-item options menu, and the
 * reader button starting CardDetectionActivity. The second test opens the settings from the menu
 * and shows the card preference fragment directly. It then switches card_reader to Bluetooth the
 * way the list dialog would and checks that a new card screen starts a Bluetooth reader.
 */
package fr.bradevio.timsscr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class StartAndSettingsTest {

	@Test
	public void startShowsItsButtonsAndTheGpsButtonOnlyOnceActivated() throws Exception {
		// Also clears the app's cached TimsPreference, so this test's activities read this test's
		// preferences.
		SharedPreferences preferences = TestSupport.preferences();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);

		assertEquals(main.getString(R.string.welcome), TestSupport.text(main, R.id.welcome));
		assertEquals(View.VISIBLE, ((ImageButton) main.findViewById(R.id.readerBtn)).getVisibility());
		assertEquals(View.VISIBLE, ((ImageButton) main.findViewById(R.id.btnReadUEV)).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.startGpsBtn).getVisibility());
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		// The menu holds exactly three items; adding or removing one in the menu resource breaks
		// this count.
		assertEquals(3, menu.size());

		main.findViewById(R.id.readerBtn).performClick();
		assertEquals(CardDetectionActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// The first activity is left as it was, and a new one is set up to see the flag.
		preferences.edit().putBoolean("gps_activation", true).commit();
		main = Robolectric.setupActivity(MainActivity.class);
		assertEquals(View.VISIBLE, main.findViewById(R.id.startGpsBtn).getVisibility());
	}

	@Test
	public void cardReaderChosenInSettingsIsTheOneTheCardScreenUses() throws Exception {
		// Called only for the reset of the cached TimsPreference, so card_reader starts at its
		// default, shown below as USB.
		TestSupport.preferences();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		shadowOf(main).clickMenuItem(R.id.action_settings);
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

		// The card header opens the fragment on its screen.
		Bundle arguments = new Bundle();
		arguments.putString("resource", "settings_card_prefs");
		// The same extras a click on the card header would add: the fragment class and a resource
		// name in its arguments.
		settings.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.PrefsFragment.class.getName())
				.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, arguments);
		SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
		// The shown fragment is taken as the first one in the fragment manager.
		PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().getFragments().get(0);
		ListPreference reader = (ListPreference) fragment.findPreference("card_reader");
		assertEquals("USB", reader.getSummary());

		// What the list's dialog does with the chosen entry.
		if (reader.getOnPreferenceChangeListener().onPreferenceChange(reader, "Bluetooth"))
			reader.setValue("Bluetooth");
		// The summary now follows the value that the listener accepted.
		assertEquals("Bluetooth", reader.getSummary());

		// A card screen set up after the change reads the Bluetooth choice from the same
		// preferences.
		CardDetectionActivity card = Robolectric.setupActivity(CardDetectionActivity.class);
		assertTrue(TestSupport.text(card, R.id.infos).contains("Bluetooth reader initialisation"));
	}
}
