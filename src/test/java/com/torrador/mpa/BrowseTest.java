/*
 * Robolectric tests that drive the main browse screen through its mode popup, list rows, info
 * card, piano keyboard, inversion menu and sliding pane, then read the resulting views back. Each
 * input helper feeds a click, popup pick or touch and then calls TestApp.idle, so posted work runs
 * before anything is asserted. card joins the name and notes lines so one string can be compared.
 * piano reads PianoView's private marker getters by reflection and converts pixels into white-key
 * widths, the same unit that tap takes.
 */
package com.torrador.mpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.torrador.mpa.views.PianoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import music.theory.Accidental;
import music.theory.Note;
import music.theory.NoteNames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /** Opens the mode selector's popup, picks the label and returns the popup's labels. */
    private static List<String> pickMode(MainActivity a, String label) {
        // The click opens a popup window, and Robolectric's shadow application hands back the most
        // recent one, whose content is the list of mode labels.
        a.findViewById(R.id.mode_selector).performClick();
        ListView list = (ListView) shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is a MenuItem, so the labels are read from the menu titles in
            // popup order.
            labels.add(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString());
        }
        // The pick is made by position, so the label must be one of those read above.
        list.performItemClick(null, labels.indexOf(label), 0);
        TestApp.idle();
        return labels;
    }

    private static void select(MainActivity a, String row) {
        TestApp.row(a, row).performClick();
        TestApp.idle();
    }

    private static String card(MainActivity a) {
        return TestApp.text(a, R.id.entity_name) + " | " + TestApp.text(a, R.id.item_notes);
    }

    /** A tap on the piano at x (in white key widths) near its top (black keys) or bottom. */
    private static void tap(MainActivity a, float keys, boolean top) {
        View piano = a.findViewById(R.id.piano_keyboard);
        // The keyboard is divided into 35 white-key widths, so keys=15 on a 700 px view gives
        // x=300. A y 5 px from the top lands where black keys overlap the white ones, and 5 px
        // from the bottom reaches only white keys.
        float x = keys * piano.getWidth() / 35, y = top ? 5 : piano.getHeight() - 5;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 20 ms apart, form a single tap.
        piano.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        piano.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        TestApp.idle();
    }

    private static float piano(MainActivity a, String getter) throws Exception {
        java.lang.reflect.Method m = PianoView.class.getDeclaredMethod(getter);
        m.setAccessible(true);
        View piano = a.findViewById(R.id.piano_keyboard);
        // This is the inverse of tap's scaling, so a marker at 300 px on a 700 px view reads as
        // 15.
        return (float) m.invoke(piano) * 35 / piano.getWidth();
    }

    @Test
    public void modePopupSwitchesListAndCardAndIsKeptOnRecreate() {
        ActivityController<MainActivity> controller = TestApp.launch();
        MainActivity a = controller.get();
        assertEquals(Arrays.asList("Chords", "Scales", "Intervals"), pickMode(a, "Scales"));
        assertEquals("Scales", TestApp.text(a, R.id.mode_selector));
        assertTrue(TestApp.rows(a).contains("Dorian"));
        assertEquals("C Major | Notes: C D E F G A B C", card(a));
        // The chord symbol line is hidden while scales are shown.
        assertEquals(View.GONE, a.findViewById(R.id.chord_symbol).getVisibility());

        // Recreating the activity must keep the picked mode, the list and the card, not return to
        // chords.
        controller.recreate();
        a = controller.get();
        // The fragments are restored asynchronously, so the test waits for them before reading
        // rows.
        TestApp.awaitFragments(a);
        TestApp.idle();
        assertEquals("Scales", TestApp.text(a, R.id.mode_selector));
        assertTrue(TestApp.rows(a).contains("Dorian"));
        assertEquals("C Major | Notes: C D E F G A B C", card(a));

        pickMode(a, "Intervals");
        assertEquals("Intervals", TestApp.text(a, R.id.mode_selector));
        assertFalse(TestApp.rows(a).contains("Dorian"));
        // Intervals show the chord symbol line again, so the visibility depends on mode and is not
        // just cleared once.
        assertEquals(View.VISIBLE, a.findViewById(R.id.chord_symbol).getVisibility());
    }

    @Test
    public void listRowShowsItemOnCardWithMarkersAndAlternativeNames() throws Exception {
        MainActivity a = TestApp.start();
        select(a, "Dominant seventh");
        assertEquals("C Dominant seventh | Notes: C E G Bb", card(a));
        assertEquals("Symbol: C7", TestApp.text(a, R.id.chord_symbol));
        assertEquals("Formula: 1 3 5 b7", TestApp.text(a, R.id.item_formula));
        // Both markers are in white-key widths, and key 14 is C, as the D tap in the next test
        // confirms. The marked area runs from the root C to just past Bb.
        assertEquals(14f, piano(a, "getMarkedAreaStart"), 0.01f);
        assertEquals(20.3125f, piano(a, "getMarkedAreaEnd"), 0.01f);

        pickMode(a, "Scales");
        select(a, "Natural minor");
        assertEquals("C Natural minor | Notes: C D Eb F G Ab Bb C", card(a));
        assertEquals("Aeolian", TestApp.text(a, R.id.alternative_names));
        // The scale's marking reaches 22, the octave C, because its notes end on C.
        assertEquals(22f, piano(a, "getMarkedAreaEnd"), 0.01f);
        select(a, "Dorian");
        // Dorian has no alternative name, so the whole line is hidden rather than left empty.
        assertEquals(View.GONE, a.findViewById(R.id.alternative_names).getVisibility());
    }

    @Test
    public void pianoTapSetsRootAndBlackKeyAlternatesSpellingPerMode() throws Exception {
        MainActivity a = TestApp.start();
        // White keys 14 (C) and 15 (D) meet at x=15, so a tap at the top hits the black key
        // between them. Repeated taps alternate its spelling between C# and Db.
        tap(a, 15, true);
        assertEquals("C# Major | Notes: C# F G#", card(a));
        tap(a, 15, true);
        assertEquals("Db Major | Notes: Db F Ab", card(a));
        assertEquals("Symbol: DbM, Dbmaj", TestApp.text(a, R.id.chord_symbol));
        tap(a, 15, true);
        assertEquals("C# Major | Notes: C# F G#", card(a));
        // A tap at the bottom in the middle of white key 15 picks D, and the marked area then
        // starts at that key.
        tap(a, 15.5f, false);
        assertEquals("D Major | Notes: D F# A", card(a));
        assertEquals(15f, piano(a, "getMarkedAreaStart"), 0.01f);
        // The alternation carries on from its last state: after C#, Db, C# and the D in between,
        // the black key now gives Db.
        tap(a, 15, true);
        assertEquals("Db Major | Notes: Db F Ab", card(a));
        tap(a, 8.5f, false);
        // The tap on white key 8 leaves the Db chord on the card unchanged.
        assertEquals("Db Major | Notes: Db F Ab", card(a));
        PianoView keys = a.findViewById(R.id.piano_keyboard);
        // E# given as a raw note is still accepted by the keyboard.
        assertTrue(keys.selectNote(Note.raw(3, NoteNames.E, Accidental.SHARP)));
        shadowOf(keys).clearWasInvalidated();
        // Clearing the markup must still invalidate the view so that the old marks are redrawn
        // away.
        keys.setMarkup(null);
        assertTrue(shadowOf(keys).wasInvalidated());

        pickMode(a, "Scales");
        assertEquals("C Major | Notes: C D E F G A B C", card(a));
        pickMode(a, "Chords");
        // Each mode keeps its own root: scales show C again, and going back to chords restores Db.
        assertEquals("Db Major | Notes: Db F Ab", card(a));
    }

    @Test
    public void inversionMenuRotatesChordNotesTitleAndSymbol() {
        MainActivity a = TestApp.start();
        select(a, "Dominant seventh");
        Toolbar toolbar = a.findViewById(R.id.info_card_toolbar);
        Menu menu = toolbar.getMenu();
        // A seventh chord offers four visible items, the root position and three inversions. A
        // triad offers three, and scales and intervals offer none.
        assertEquals(4, visible(menu));
        assertTrue(menu.findItem(R.id.root_position).isChecked());

        assertTrue(menu.performIdentifierAction(R.id.inversion_1, 0));
        // Each inversion rotates the notes, so the first inversion starts on E, and it adds a
        // slash bass to the symbol.
        assertEquals("C Dominant seventh, first inversion | Notes: E G Bb C", card(a));
        assertEquals("Symbol: C7/E", TestApp.text(a, R.id.chord_symbol));
        assertTrue(menu.findItem(R.id.inversion_1).isChecked());
        menu.performIdentifierAction(R.id.inversion_3, 0);
        assertEquals("C Dominant seventh, third inversion | Notes: Bb C E G", card(a));
        assertEquals("Symbol: C7/Bb", TestApp.text(a, R.id.chord_symbol));
        menu.performIdentifierAction(R.id.root_position, 0);
        assertEquals("C Dominant seventh | Notes: C E G Bb", card(a));
        assertEquals("Symbol: C7", TestApp.text(a, R.id.chord_symbol));

        select(a, "Major");
        // Moving to a three-note chord hides the third inversion, which leaves three visible
        // items.
        assertEquals(3, visible(menu));
        pickMode(a, "Scales");
        assertEquals(0, visible(menu));
        pickMode(a, "Intervals");
        assertEquals(0, visible(menu));
    }

    /**
     * Counts only the visible items, because the menu keeps the hidden inversion entries.
     */
    private static int visible(Menu menu) {
        int n = 0;
        for (int i = 0; i < menu.size(); i++) {
            n += menu.getItem(i).isVisible() ? 1 : 0;
        }
        return n;
    }

    /** Runs the pane's slide frame by frame, as drawing would; returns the arrow's first step. */
    private static float slide(SlidingPaneLayout pane, DrawerArrowDrawable arrow) {
        // Sixty 16 ms frames give about a second, and each computeScroll advances the pane as a
        // drawn frame would. The value stays -1 only until the first frame records the arrow's
        // progress.
        float first = -1;
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            pane.computeScroll();
            first = first < 0 ? arrow.getProgress() : first;
        }
        return first;
    }

    @Test
    public void navigationArrowTogglesPaneAndFollowsSlide() {
        MainActivity a = TestApp.start();
        SlidingPaneLayout pane = a.findViewById(R.id.sliding_pane);
        Toolbar toolbar = a.findViewById(R.id.main_toolbar);
        DrawerArrowDrawable arrow = (DrawerArrowDrawable) toolbar.getNavigationIcon();
        View nav = null;
        // The navigation button is taken as the last ImageButton child of the toolbar.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            nav = toolbar.getChildAt(i) instanceof ImageButton ? toolbar.getChildAt(i) : nav;
        }
        assertTrue(pane.isSlideable());
        assertFalse(pane.isOpen());
        assertEquals(0f, arrow.getProgress(), 0f);

        nav.performClick();
        float step = slide(pane, arrow);
        // A first step strictly between 0 and 1 shows that the arrow follows the slide frame by
        // frame instead of jumping to its end state.
        assertTrue(step > 0 && step < 1);
        assertTrue(pane.isOpen());
        assertEquals(1f, arrow.getProgress(), 0f);
        nav.performClick();
        step = slide(pane, arrow);
        assertTrue(step > 0 && step < 1);
        assertFalse(pane.isOpen());
        assertEquals(0f, arrow.getProgress(), 0f);

        nav.performClick();
        slide(pane, arrow);
        // Picking a row while the pane is open closes it again, and the card shows the picked
        // item.
        select(a, "Minor");
        slide(pane, arrow);
        assertFalse(pane.isOpen());
        assertEquals(0f, arrow.getProgress(), 0f);
        assertEquals("C Minor | Notes: C Eb G", card(a));
    }
}
