/*
 * Starts the Preferences activity for the settings item and returns true; any other item returns
 * false, so the caller can handle it.
 */
package com.torrador.mpa;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;

/**
 * Handles the options items that the activity handles itself.
 */
public final class MenuActions {

    public static boolean handle(Activity activity, MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            activity.startActivity(new Intent(activity, Preferences.class));
            return true;
        }
        return false;
    }
}
