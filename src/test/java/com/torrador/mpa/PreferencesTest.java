/*
 * Tests that choices made in the Preferences activity reach the main screen. open goes through the
 * settings menu item, catches the intent it starts and builds Preferences from that intent. pick
 * commits a list choice the way the framework does, asking the change listener first. comeBack
 * stops and restarts MainActivity, and the later asserts show that the changes only take effect on
 * that restart.
 */
package com.torrador.mpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;

import app.formulas.Settings;
import music.theory.Note;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private static Preferences open(MainActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        // The settings item is handled through onOptionsItemSelected, which starts another
        // activity. Robolectric records that as the next started activity instead of launching it.
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_settings));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Preferences.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Preferences.class, intent).setup().get();
    }

    /** A pick in a list preference: the listener is asked, then the value is stored. */
    private static void pick(Preferences prefs, String key, String value) {
        ListPreference pref = (ListPreference) prefs.findPreference(key);
        Preference.OnPreferenceChangeListener listener = pref.getOnPreferenceChangeListener();
        // A listener that returns false vetoes the value, so it is not stored. With no listener,
        // the value is always stored.
        if (listener == null || listener.onPreferenceChange(pref, value)) {
            pref.setValue(value);
        }
    }

    private static void comeBack(ActivityController<MainActivity> controller) {
        controller.pause().stop().restart().start().resume();
        TestApp.idle();
    }

    @Test
    public void notationPickedInPreferencesShowsOnTheCard() {
        // The stored root for mode 0 is G, so the card starts on G major.
        Settings.setLastRoot(RuntimeEnvironment.getApplication(), 0, Note.noteG(3));
        ActivityController<MainActivity> controller = TestApp.launch();
        MainActivity activity = controller.get();
        assertEquals("Notes: G B D", TestApp.text(activity, R.id.item_notes));

        pick(open(activity), "notation", "1");
        comeBack(controller);

        // Notation "1" spells B as H, and the card shows it after the restart.
        assertEquals("Notes: G H D", TestApp.text(activity, R.id.item_notes));
    }

    @Test
    public void orientationAppliesAtOnceAndOnEachStart() {
        ActivityController<MainActivity> controller = TestApp.launch();
        MainActivity activity = controller.get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        Preferences prefs = open(activity);
        pick(prefs, "orientation_mode", "1");
        // The values 1, 2 and 0 map to portrait, landscape and unspecified. Preferences applies
        // each at once, and MainActivity applies it when it starts again.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, prefs.getRequestedOrientation());
        pick(prefs, "orientation_mode", "2");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, prefs.getRequestedOrientation());
        comeBack(controller);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        pick(prefs, "orientation_mode", "0");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, prefs.getRequestedOrientation());
        comeBack(controller);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void hideItemListIsOfferedOnPhonesAndWidensTheInfoPane() {
        ActivityController<MainActivity> controller = TestApp.launch();
        MainActivity activity = controller.get();
        ViewGroup pane = activity.findViewById(R.id.info_fragment_container);
        // By default the info pane has the fixed width taken from dimens.
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.info_fragment_width),
                pane.getLayoutParams().width);

        Preferences prefs = open(activity);
        ((CheckBoxPreference) prefs.findPreference("force_hide_item_list")).setChecked(true);
        comeBack(controller);
        // Forcing the item list hidden lets the info pane fill its parent.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, pane.getLayoutParams().width);

        // On a screen 600 dp or wider the hide option is not offered, although other preferences
        // such as keep_screen_on still are.
        RuntimeEnvironment.setQualifiers("sw600dp");
        Preferences tablet = Robolectric.buildActivity(Preferences.class).setup().get();
        assertNotNull(tablet.findPreference("keep_screen_on"));
        assertNull(tablet.findPreference("force_hide_item_list"));
    }
}
