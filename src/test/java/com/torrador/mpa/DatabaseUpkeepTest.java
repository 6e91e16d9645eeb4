/*
 * Tests that stored data survives upgrades. One test builds a version-23 database with
 * FormulaUpkeepTest.oldDatabase, stars two items in it and expects the bookmarks dialog to show
 * them after the app opens it. The other changes the cache version and then the locale, expecting
 * the imported items to be rebuilt while the user's own item and its star remain. The database is
 * reached through DatabaseViewModel's cache, the same one the activity uses.
 */
package com.torrador.mpa;

import static app.formulas.FormulaUpkeepTest.oldDatabase;
import static app.formulas.FormulaUpkeepTest.star;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.Toolbar;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torrador.mpa.content.DatabaseViewModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.formulas.FormulaDatabase;
import app.formulas.Settings;
import music.theory.Note;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUpkeepTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void starsOfAVersion23DatabaseStayOnTheirItems() {
        SQLiteDatabase db = oldDatabase(context, 23);
        // The stars are given as mode 0, a root note index and an item id. Ids 1 and 2 show up in
        // the dialog as Major and Minor.
        star(db, 0, Note.noteG(3).toIndex(), 1);
        star(db, 0, Note.noteC(3).toIndex(), 2);
        db.close();

        MainActivity activity = TestApp.start();
        Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_bookmarks, 0);
        TestApp.idle();

        // The bookmarks action opens an alert dialog, whose list rows are inflated here to read
        // their text.
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.text1)).getText().toString());
        }
        // Sorting the rows means only the set of stars is checked, not the order of the dialog.
        Collections.sort(rows);
        assertEquals(Arrays.asList("C Minor", "G Major"), rows);
    }

    private static FormulaDatabase database(MainActivity activity) {
        // await blocks until the cached database is loaded, so the calls that follow see the same
        // data as the activity.
        return ViewModelProviders.of(activity).get(DatabaseViewModel.class).getCache().await();
    }

    @Test
    public void newAppVersionOrLanguageRebuildsImportedItemsAndKeepsOwnOnes() {
        FormulaDatabase db = database(TestApp.start());
        long own = db.addItem(0, "Mine", "1 3 5", "mi");
        db.setStarred(0, Note.noteC(3).toIndex(), own, true);
        // Deleting built-in item 29, Major, makes a rebuild visible later, because only a reimport
        // brings it back.
        db.deleteItem(0, 29);
        String newRow = context.getString(R.string.new_item_row);

        // Same version and language: nothing is rebuilt.
        assertEquals(Arrays.asList(newRow, "Mine", "Minor"), TestApp.rows(TestApp.start()).subList(0, 3));

        // A cache version that no longer matches the app version forces a reimport: Major returns
        // and the own item stays.
        Settings.setCacheVersion(context, Settings.getAppVersion(context) + 1);
        assertEquals(Arrays.asList(newRow, "Mine", "Major", "Minor"), TestApp.rows(TestApp.start()).subList(0, 4));

        // A new default locale also triggers a rebuild, with names in the new language. The star
        // on the own item survives, and column 1 of the starred cursor holds its name.
        Locale.setDefault(Locale.ITALIAN);
        MainActivity activity = TestApp.start();
        assertEquals(Arrays.asList(newRow, "Mine", "Maggiore"), TestApp.rows(activity).subList(0, 3));
        Cursor stars = database(activity).getStarredCursor(0);
        assertTrue(stars.moveToFirst());
        assertEquals("Mine", stars.getString(1));
        assertFalse(stars.moveToNext());
        stars.close();
    }
}
