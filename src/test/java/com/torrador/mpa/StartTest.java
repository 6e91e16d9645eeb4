/*
 * Launches the app and checks the first screen: the mode selector reads Chords, the list opens
 * with the new-item row before Major and Minor, and the info views describe C Major.
 */
package com.torrador.mpa;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshStartShowsChordListAndDefaultChordOnC() {
        MainActivity activity = TestApp.start();

        assertEquals("Chords", TestApp.text(activity, R.id.mode_selector));
        List<String> rows = TestApp.rows(activity);
        // Row 0 is checked against the string resource, not a literal.
        assertEquals(activity.getString(R.string.new_item_row), rows.get(0));
        assertEquals("Major", rows.get(1));
        assertEquals("Minor", rows.get(2));
        assertEquals("C Major", TestApp.text(activity, R.id.entity_name));
        assertEquals("Symbol: CM, Cmaj", TestApp.text(activity, R.id.chord_symbol));
        assertEquals("Formula: 1 3 5", TestApp.text(activity, R.id.item_formula));
        assertEquals("Notes: C E G", TestApp.text(activity, R.id.item_notes));
    }
}
