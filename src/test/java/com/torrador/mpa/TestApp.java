/*
 * Helpers that start MainActivity under Robolectric and read its views. launch clears the shared
 * view model factory, runs the activity through setup, and then polls with waitUntil until the
 * InfoFragment is attached. waitUntil and idle drive the main looper by hand, so callers should
 * read views only after one of them has run. rows and row measure and lay out the list themselves
 * before reading its children.
 */
package com.torrador.mpa;

import static org.robolectric.Shadows.shadowOf;

import android.arch.lifecycle.ViewModelProvider;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.torrador.mpa.fragments.InfoFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts MainActivity as the host does and waits for the background database load.
 */
final class TestApp {

    static ActivityController<MainActivity> launch() {
        // ViewModelProviders' factory keeps the first Application it is given in a static, and each
        // test has its own: forget it so the view model opens this test's database and settings.
        try {
            Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
            factory.setAccessible(true);
            factory.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // setup() drives the activity through its start-up lifecycle, but the fragments arrive
        // later, so awaitFragments must follow before any view is read.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        awaitFragments(controller.get());
        return controller;
    }

    static MainActivity start() {
        return launch().get();
    }

    static void awaitFragments(MainActivity activity) {
        // The presence of the InfoFragment tag is the signal that start-up finished; info() looks
        // up the same tag.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("InfoFragment") != null);
    }

    /** Runs the main looper until the condition holds, while background threads work. */
    static void waitUntil(BooleanSupplier condition) {
        // The 20-second deadline is checked only after each pass, so the condition is always
        // tested at least once.
        long end = System.currentTimeMillis() + 20000;
        do {
            // Idling first runs whatever the background threads posted to the main thread, so the
            // condition sees their effects.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The short sleep gives background threads time to progress between looper passes
                // instead of spinning.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static InfoFragment info(MainActivity activity) {
        return (InfoFragment) activity.getSupportFragmentManager().findFragmentByTag("InfoFragment");
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of the list's rows, laid out in a tall window. */
    static List<String> rows(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.list);
        // An exact 600 by 10000 pixel size makes the list lay out every row that fits in that
        // height; a row beyond it would have no child view and be missing from the result.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 10000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = row.findViewById(android.R.id.text1);
            // A row without an android.R.id.text1 child is read as a TextView itself; a row that
            // is neither fails with ClassCastException.
            rows.add((text != null ? text : (TextView) row).getText().toString());
        }
        return rows;
    }

    /** The list row showing the text. */
    static View row(MainActivity activity, String text) {
        RecyclerView list = activity.findViewById(R.id.list);
        // Called only for its layout side effect, so the children exist before the search.
        rows(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(android.R.id.text1);
            if (t != null && t.getText().toString().equals(text)) {
                // Returns the text1 view, not the row container; rows without text1 are never
                // matched.
                return t;
            }
        }
        throw new AssertionError("no row " + text);
    }
}
