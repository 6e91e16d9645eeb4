/*
 * Shows the settings screen from R.xml.settings and applies a new orientation as soon as it is
 * chosen. It removes the force_hide_item_list option on devices whose is_phone resource is false,
 * then applies the current theme.
 */
package com.torrador.mpa;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

import app.formulas.Settings;

public class Preferences  extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings);

        final Activity activity = this;

        findPreference("orientation_mode")
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // A null value falls back to "0"; a string that is not a number would make
                        // Integer.valueOf throw NumberFormatException.
                        final String val = newValue != null ? (String) newValue : "0";

                        Settings.setOrientation(activity, Integer.valueOf(val));
                        // Returning true accepts the change, so the new value is stored.
                        return true;
                    }
                });

        Resources res = getResources();
        Preference hidePref = findPreference("force_hide_item_list");

        if (!res.getBoolean(R.bool.is_phone)) {
            PreferenceCategory cat = (PreferenceCategory) findPreference("category_screen");
            if (cat != null && hidePref != null) {
                cat.removePreference(hidePref);
            }
        }
        Settings.applyTheme(this);
    }

}
