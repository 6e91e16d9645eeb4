/*
 * Tests search in two places. On the screen, a submitted query filters the list and opens the pane
 * until the search is collapsed. In FormulaDatabase, the word-matching rules fold accents, case
 * and punctuation. db() builds a database from the raw resources in the app's import order, and
 * OwnItemsTest uses it too. names drains a cursor into a list and closes it, so each cursor can be
 * read only once.
 */
package com.torrador.mpa;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import app.formulas.FormulaDatabase;
import com.torrador.mpa.fragments.SelectorFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /** The database imported from res/raw, as the app builds it. */
    static FormulaDatabase db() {
        Context c = RuntimeEnvironment.getApplication();
        FormulaDatabase db = new FormulaDatabase(c);
        // The array index is the mode: 0 chords, 1 scales, 2 intervals.
        int[] raw = {R.raw.chords, R.raw.scales, R.raw.intervals};
        assertTrue(db.importFromStreams(mode -> c.getResources().openRawResource(raw[mode])));
        return db;
    }

    public static List<String> names(Cursor c) {
        List<String> names = new ArrayList<>();
        while (c.moveToNext()) {
            names.add(c.getString(c.getColumnIndexOrThrow("name")));
        }
        c.close();
        return names;
    }

    /** Lets the pane's slide animation finish. */
    private static boolean settledOpen(SlidingPaneLayout pane) {
        // One second covers the whole slide, and computeScroll applies the scroller's final
        // position before the state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pane.computeScroll();
        return pane.isOpen();
    }

    @Test
    public void submittedQueryFiltersListAndOpensPaneUntilCollapsed() {
        MainActivity activity = TestApp.start();
        SlidingPaneLayout pane = activity.findViewById(R.id.sliding_pane);
        Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        MenuItem search = toolbar.getMenu().findItem(R.id.action_search);
        search.expandActionView();
        SearchView view = (SearchView) search.getActionView();

        view.setQuery("Major sev", true);
        assertEquals(asList("Major seventh"), TestApp.rows(activity));
        assertTrue(settledOpen(pane));
        view.setQuery("zzz", true);
        // When nothing matches, a single placeholder row is shown.
        assertEquals(asList(activity.getString(R.string.no_matches)), TestApp.rows(activity));
        ((SelectorFragment) activity.getSupportFragmentManager().findFragmentByTag("SelectorFragment"))
                .setSelectedIndexAndFilter(0, "");
        assertEquals(activity.getString(R.string.new_item_row), TestApp.rows(activity).get(0));

        view.setQuery("dim", true);
        // Collapsing the search view drops the query, so the chord list returns in full with Major
        // after the new-item row, and the pane closes.
        search.collapseActionView();
        List<String> rows = TestApp.rows(activity);
        assertEquals(17, rows.size());
        assertEquals("Major", rows.get(1));
        assertFalse(settledOpen(pane));
    }

    @Test
    public void oneWordMatchesAnyWordStartSeveralWordsTheNameStart() {
        FormulaDatabase db = db();
        // A single word matches the start of any word, so "dim" also finds "Half-diminished",
        // where the word after the hyphen starts a new word.
        assertEquals(asList("Diminished", "Diminished seventh", "Half-diminished seventh"),
                names(db.search(0, "dim")));
        // Several words must match the start of the name, so "diminished sev" finds only
        // "Diminished seventh".
        assertEquals(asList("Diminished seventh"), names(db.search(0, "diminished sev")));
        assertEquals(asList("Natural minor", "Harmonic minor", "Melodic minor", "Minor pentatonic"),
                names(db.search(1, "minor")));
        db.close();
    }

    @Test
    public void accentsCaseAndPunctuationFoldAndOwnItemIsFoundAfterAddAndRename() {
        FormulaDatabase db = db();
        // Upper case and the hyphen in the query still match the stored name.
        assertEquals(asList("Half-diminished seventh"), names(db.search(0, "HALF-DIM")));
        long id = db.addItem(0, "Accord Été", "1 3 5 6 9", "69");
        // Accents are folded both ways, so "ete" finds "Été" and an accented query in capitals
        // finds it too.
        assertEquals(asList("Accord Été"), names(db.search(0, "ete")));
        assertEquals(asList("Accord Été"), names(db.search(0, "ACCORD ÉT")));

        assertTrue(db.updateItem(0, id, "Quartal stack", "1 4 b7", "q"));
        // After a rename only the new name is found, so searching for the old name returns
        // nothing.
        assertEquals(0, db.search(0, "accord").getCount());
        assertEquals(asList("Quartal stack"), names(db.search(0, "stack")));
        db.close();
    }
}
