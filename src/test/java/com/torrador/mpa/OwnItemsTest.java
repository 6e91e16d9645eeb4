/*
 * Tests the user's own items, covering creation, editing and removal through AddCustomItemDialog
 * and the form checks for each mode. Own items are listed first and built-in rows are protected.
 * The dialog helpers look the dialog up by its fragment tag after idling, so they return whichever
 * dialog the last click opened. The last test works on the database directly through
 * SearchTest.db.
 */
package com.torrador.mpa;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.arch.lifecycle.ViewModelProviders;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import app.formulas.FormulaDatabase;
import com.torrador.mpa.content.DatabaseViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OwnItemsTest {

    private static Dialog dialog(MainActivity activity) {
        // Idling first lets the fragment transaction that shows the dialog run, so the tag lookup
        // finds it.
        TestApp.idle();
        return ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("AddCustomItemDialog")).getDialog();
    }

    private static Dialog newItemDialog(MainActivity activity) {
        TestApp.rows(activity);
        ((RecyclerView) activity.findViewById(R.id.list)).getChildAt(0).performClick();
        return dialog(activity);
    }

    private static EditText field(Dialog dialog, int id) {
        return dialog.findViewById(id);
    }

    @Test
    public void createEditAndRemoveOwnChordThroughDialog() {
        ActivityController<MainActivity> controller = TestApp.launch();
        MainActivity activity = controller.get();
        Dialog dialog = newItemDialog(activity);
        // Away and back with the dialog open: the card that it reports to stays.
        controller.pause().stop().restart().start().resume();
        TestApp.idle();
        field(dialog, R.id.input_name).setText("Mine");
        // Semicolons and runs of spaces both separate symbols. Each symbol is shown after the
        // root, giving Cx, Cy and Cz, and the edit form shows them again joined by single spaces.
        field(dialog, R.id.input_symbol).setText("x; y  z");
        field(dialog, R.id.input_formula).setText("1 3 5 7 9 11");
        dialog.findViewById(R.id.apply_item_button).performClick();
        assertEquals("Mine", TestApp.rows(activity).get(1));
        assertEquals("C Mine", TestApp.text(activity, R.id.entity_name));
        assertEquals("Symbol: Cx, Cy, Cz", TestApp.text(activity, R.id.chord_symbol));

        ((View) TestApp.row(activity, "Mine").getParent()).findViewById(R.id.edit).performClick();
        dialog = dialog(activity);
        assertEquals("x y z", field(dialog, R.id.input_symbol).getText().toString());
        field(dialog, R.id.input_name).setText("Eleventh");
        field(dialog, R.id.input_formula).setText("1 3 5 b7 9 11");
        dialog.findViewById(R.id.apply_item_button).performClick();
        assertEquals("Eleventh", TestApp.rows(activity).get(1));
        assertEquals("Formula: 1 3 5 b7 9 11", TestApp.text(activity, R.id.item_formula));

        // A long click on an own row opens the same dialog and returns true. Built-in rows refuse
        // it.
        assertTrue(TestApp.row(activity, "Eleventh").performLongClick());
        assertEquals("Eleventh", field(dialog(activity), R.id.input_name).getText().toString());
        dialog(activity).findViewById(R.id.remove_item_button).performClick();
        // After removal, Major is back in row 1, directly after the new-item row.
        assertEquals("Major", TestApp.rows(activity).get(1));
        // The card falls back to the row that the database gives first for the mode.
        String first = FormulaDatabase.getName(ViewModelProviders.of(activity)
                .get(DatabaseViewModel.class).getCache().await().getItemRow(0, -1));
        // The removed item was on the card, so the card falls back to the row the database returns
        // first for mode 0.
        assertEquals("C " + first, TestApp.text(activity, R.id.entity_name));
    }

    @Test
    public void createNeedsNameAndFormulaValidForMode() {
        MainActivity activity = TestApp.start();
        View major = TestApp.row(activity, "Major");
        // A built-in row handles no long click and has no edit button.
        assertFalse(major.performLongClick());
        assertNull(major.findViewById(R.id.edit));
        // mode, hint example, longest valid formula, one note too many
        String[][] cases = {
            {"0", "Dominant seventh", "1 2 3 4 5 6 7", "1 2 3 4 5 6 7 9"},
            {"1", "Minor pentatonic", "1 b2 2 b3 3 4 b5 5 b6 6 b7 7", "1 b2 2 b3 3 4 b5 5 b6 6 b7 7 8"},
            {"2", "Major seventh", "1 b3", "1 3 5"}};
        for (String[] c : cases) {
            activity.setMode(Integer.parseInt(c[0]));
            Dialog dialog = newItemDialog(activity);
            View create = dialog.findViewById(R.id.apply_item_button);
            CharSequence hint = ((TextInputLayout) dialog.findViewById(R.id.input_name_layout)).getHint();
            assertTrue(hint.toString().contains(c[1]));
            // The symbol field is hidden only in mode 1, scales.
            assertEquals(c[0].equals("1"), !field(dialog, R.id.input_symbol).isShown());

            field(dialog, R.id.input_formula).setText(c[2]);
            // A valid formula alone does not enable the create button, and the Done key with no
            // name must not close the dialog.
            assertFalse(create.isEnabled());
            field(dialog, R.id.input_formula).onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertTrue(dialog.isShowing());
            field(dialog, R.id.input_name).setText("X");
            assertTrue(create.isEnabled());
            field(dialog, R.id.input_formula).setText(c[3]);
            assertFalse(create.isEnabled());
            field(dialog, R.id.input_formula).setText("3 1");
            // A formula given out of order, such as "3 1", or as the single degree "1" keeps the
            // button disabled.
            assertFalse(create.isEnabled());
            field(dialog, R.id.input_formula).setText("1");
            assertFalse(create.isEnabled());
            // Cancelling closes each dialog so that the next case opens a fresh one.
            dialog.findViewById(R.id.cancel_button).performClick();
        }
    }

    @Test
    public void ownItemsComeFirstBuiltInsStayAndRemovalDropsStars() {
        FormulaDatabase db = SearchTest.db();
        long first = db.addItem(0, "First", "1 3 5", "f");
        db.addItem(0, "Second", "1 3 5", "s");
        // Own items come before built-ins, in the order they were added.
        assertEquals(asList("First", "Second", "Major"), SearchTest.names(db.search(0, null)).subList(0, 3));

        // Built-in item 29 cannot be updated: the call returns false and the name stays Major.
        assertFalse(db.updateItem(0, 29, "Renamed", "1 3", "r"));
        assertEquals("Major", FormulaDatabase.getName(db.getItemRow(0, 29)));

        assertTrue(db.setStarred(0, 3, first, true));
        // Deleting an own item also removes its star and its row.
        assertTrue(db.deleteItem(0, first));
        assertEquals(0, db.getStarredCursor(0).getCount());
        assertNull(db.getItemRow(0, first));
        db.close();
    }
}
