/*
 * Tests bookmarks (stars) end to end: through MainActivity's star button, toolbar menu and
 * bookmarks dialog, and directly through FormulaDatabase. The first test stores D3 as mode 0's
 * last root before launch, so the card opens on D chords. The second imports the bundled raw
 * tables, where chord ids start at 29, and checks that setStarred reports whether it changed
 * anything.
 */
package com.torrador.mpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.formulas.FormulaDatabase;

import music.theory.Note;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final int c3 = Note.noteC(3).toIndex();
    private final int d3 = Note.noteD(3).toIndex();

    /** Picks Bookmarks in the toolbar menu; returns the dialog's first row as "text1/text2". */
    private static String openBookmarks(MainActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_bookmarks, 0));
        TestApp.idle();
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // getView with no convert view builds the first row fresh from the adapter.
        View row = list.getAdapter().getView(0, null, list);
        // A third part, after a second slash, gives the dialog's row count.
        return ((TextView) row.findViewById(R.id.text1)).getText() + "/"
                + ((TextView) row.findViewById(R.id.text2)).getText() + "/" + list.getCount();
    }

    @Test
    public void starListedInBookmarksAndPickedBackOntoTheCard() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt("last_root_0", d3).commit();
        ActivityController<MainActivity> controller = TestApp.launch();
        MainActivity activity = controller.get();
        View star = activity.findViewById(R.id.bookmark);

        star.performClick();
        assertTrue(star.isSelected());
        TestApp.row(activity, "Minor").performClick();
        assertEquals("D Minor", TestApp.text(activity, R.id.entity_name));
        // The star follows the item on the card, so switching to Minor clears it.
        assertFalse(star.isSelected());

        // The row reads the item name with its root, then its notes, then the count 1.
        assertEquals("D Major/D F# A/1", openBookmarks(activity));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(0);
        assertFalse(dialog.isShowing());
        assertEquals("D Major", TestApp.text(activity, R.id.entity_name));
        assertTrue(star.isSelected());

        prefs.edit().putBoolean("bookmark_names", true).commit();
        // Pausing and resuming makes the activity pick up the changed bookmark_names setting,
        // which turns the second text into the formula.
        controller.pause().resume();
        assertEquals("D Major/1 3 5/1", openBookmarks(activity));

        star.performClick();
        assertFalse(star.isSelected());
        ((Toolbar) activity.findViewById(R.id.main_toolbar)).getMenu()
                .performIdentifierAction(R.id.action_bookmarks, 0);
        // With no stars left, the menu action shows a toast instead of a dialog.
        assertEquals(activity.getString(R.string.starred_empty_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void starsAreUniquePerModeAndRootAndGoWithTheirItem() {
        FormulaDatabase db = new FormulaDatabase(context);
        int[] raw = {R.raw.chords, R.raw.scales, R.raw.intervals};
        assertTrue(db.importFromStreams(mode -> context.getResources().openRawResource(raw[mode])));
        // Chord 29 is Major, scale 1 is Major.
        assertTrue(db.setStarred(0, c3, 29, true));
        // A second identical star changes nothing, so setStarred returns false.
        assertFalse(db.setStarred(0, c3, 29, true));
        assertTrue(db.setStarred(0, d3, 29, true));
        assertTrue(db.setStarred(1, c3, 1, true));
        assertTrue(db.isStarred(d3, 29));
        // isStarred is asked by root and item id only, with no mode.
        assertFalse(db.isStarred(Note.noteE(3).toIndex(), 29));

        Cursor chords = db.getStarredCursor(0);
        assertEquals(2, chords.getCount());
        chords.moveToFirst();
        // The D3 star comes first, and column 2 holds its root.
        assertEquals(d3, chords.getInt(2));
        chords.close();
        assertEquals(1, count(db.getStarredCursor(1)));
        assertEquals(0, count(db.getStarredCursor(2)));

        assertTrue(db.setStarred(0, c3, 29, false));
        // Unstarring a star that does not exist also returns false.
        assertFalse(db.setStarred(0, c3, 29, false));
        assertFalse(db.isStarred(c3, 29));
        assertTrue(db.isStarred(d3, 29));

        long own = db.addItem(0, "Mine", "1 4 5", "x");
        assertTrue(db.setStarred(0, c3, own, true));
        assertTrue(db.deleteItem(0, own));
        // Deleting a user item removes its stars as well.
        assertFalse(db.isStarred(c3, own));
        db.close();
    }

    private static int count(Cursor cursor) {
        int n = cursor.getCount();
        cursor.close();
        return n;
    }
}
