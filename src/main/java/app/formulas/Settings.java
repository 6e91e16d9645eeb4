/*
 * Reads and writes the app's state and the user's choices in the default shared preferences,
 * opening them anew through prefs on every call. Per-mode values such as the last item and last
 * root live under keys that end in the mode number, for example last_item_0. List preferences
 * store strings, so getListValue parses them into ints. Writes go through apply, which returns
 * before the disk write; setCacheVersion is the one exception.
 */
package app.formulas;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import music.theory.Note;

/**
 * The app's settings, kept in the default shared preferences. The user's choices use the keys
 * and defaults of res/xml/settings.xml.
 */
public final class Settings {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Reads a list preference, which stores its value as a string.
     */
    private static int getListValue(Context context, String key, String defaultValue) {
        // A stored value that is not a decimal integer makes parseInt throw NumberFormatException;
        // the default string is used only when the key is absent.
        return Integer.parseInt(prefs(context).getString(key, defaultValue));
    }

    public static int getMode(Context context) {
        return prefs(context).getInt("mode", 0);
    }

    public static void saveMode(Context context, int mode) {
        prefs(context).edit().putInt("mode", mode).apply();
    }

    public static long getLastItemId(Context context, int mode) {
        // -1 means no item has been stored for this mode yet.
        return prefs(context).getLong("last_item_" + mode, -1L);
    }

    public static void setLastItemId(Context context, int mode, long id) {
        prefs(context).edit().putLong("last_item_" + mode, id).apply();
    }

    /**
     * The first imported item of the mode.
     */
    public static long getDefaultItemId(Context context, int mode) {
        // Never reads the preferences: mode 0 gives 28 + 1 = 29, mode 1 gives 0 + 1 = 1, and mode
        // 2 gives 16 + 1 = 17.
        return ModeOffsets.offset(mode) + 1;
    }

    public static Note getLastRoot(Context context, int mode) {
        // Notes are stored as their index; when none has been stored, C3's index is the default.
        return Note.fromIndex(prefs(context).getInt("last_root_" + mode, Note.noteC(3).toIndex()));
    }

    public static void setLastRoot(Context context, int mode, Note root) {
        prefs(context).edit().putInt("last_root_" + mode, root.toIndex()).apply();
    }

    public static boolean isLooping(Context context) {
        return prefs(context).getBoolean("looping", false);
    }

    public static void setLooping(Context context, boolean looping) {
        prefs(context).edit().putBoolean("looping", looping).apply();
    }

    public static void setBookmarksUsed(Context context, boolean used) {
        prefs(context).edit().putBoolean("bookmarks_used", used).apply();
    }

    public static void markChanged(Context context, boolean changed) {
        prefs(context).edit().putBoolean("changed", changed).apply();
    }

    public static boolean isCollapseMenuOnSelect(Context context) {
        return prefs(context).getBoolean("collapse_menu_on_select", true);
    }

    public static int getAppVersion(Context context) {
        try {
            // Takes the versionCode of this package, or -1 if the package manager cannot find it.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    public static int getCacheVersion(Context context) {
        // Gives -1 when no version was ever saved, the same value getAppVersion gives when it
        // fails.
        return prefs(context).getInt("cache_version", -1);
    }

    public static void setCacheVersion(Context context, int version) {
        // commit writes synchronously, so the version is on disk when this returns, unlike the
        // apply calls elsewhere.
        prefs(context).edit().putInt("cache_version", version).commit();
    }

    public static int getNotation(Context context) {
        return getListValue(context, "notation", "0");
    }

    public static boolean useLatinNames(Context context) {
        return prefs(context).getBoolean("latin_names", false);
    }

    public static boolean useAltNotation(Context context) {
        return prefs(context).getBoolean("alt_notation", false);
    }

    public static boolean showBookmarkNames(Context context) {
        return prefs(context).getBoolean("bookmark_names", false);
    }

    public static boolean isAutoPlay(Context context) {
        return prefs(context).getBoolean("autoplay", false);
    }

    /**
     * The playback tempo in beats per minute.
     */
    public static int getTempo(Context context) {
        // Falls back to 120 when the list preference has never been set.
        return getListValue(context, "tempo", "120");
    }

    public static int getVoicingMode(Context context) {
        return getListValue(context, "voicing", "0");
    }

    public static boolean isScrollToPiano(Context context) {
        return prefs(context).getBoolean("scroll_to_piano", true);
    }

    public static boolean isKeepScreenOn(Context context) {
        return prefs(context).getBoolean("keep_screen_on", false);
    }

    public static boolean isFullWidthInfo(Context context) {
        // Backed by the force_hide_item_list key.
        return prefs(context).getBoolean("force_hide_item_list", false);
    }

    /**
     * Applies an orientation_mode value: 0 follows the device, 1 is portrait, 2 is landscape.
     */
    public static void setOrientation(Activity activity, int orientation) {
        // Any value other than 1 or 2, 0 included, leaves the orientation to the device.
        activity.setRequestedOrientation(orientation == 1 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : orientation == 2 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Applies the stored orientation to the activity.
     */
    public static void applyTheme(Activity activity) {
        // orientation_mode defaults to "0", so without a stored choice the device decides the
        // orientation.
        setOrientation(activity, getListValue(activity, "orientation_mode", "0"));
    }
}
