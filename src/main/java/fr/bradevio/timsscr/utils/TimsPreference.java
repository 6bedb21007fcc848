/*
 * Wraps the application's default shared preferences behind one lazily created shared instance;
 * each one-argument getter forwards to its two-argument form with a fixed default (null, false or
 * 0), which is returned when the key is absent.
 */
package fr.bradevio.timsscr.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 *
 * Classe controleur des preferences
 *
 *
 */
@SuppressWarnings({
    "UnusedDeclaration", "unused"
})
public class TimsPreference {
    // Created by the first getInstance call; later calls reuse it and ignore their context
    // argument.
    private static TimsPreference instance = null;
    private SharedPreferences preferences = null;


    /**
     * Controleur des preferences
     * @param context
     */
    public TimsPreference(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }


    public static TimsPreference getInstance(Context context) {

        if (instance == null) {
            instance = new TimsPreference(context);
        }
        return instance;
    }


    public String getString(String pref) {
        return this.getString(pref, null);
    }

    public String getString(String pref, String value) {
        return this.preferences.getString(pref, value);
    }

    public boolean getBoolean(String pref) {
        return this.getBoolean(pref, false);
    }

    public boolean getBoolean(String pref, boolean value) {
        return this.preferences.getBoolean(pref, value);
    }

    public int getInt(String pref) {
        return this.getInt(pref, 0);
    }

    public int getInt(String pref, int value) {
        return this.preferences.getInt(pref, value);
    }



}
