/*
 * Runs the main screen: a toolbar with a mode selector and search, over a sliding pane that holds
 * a selector fragment and an info fragment. The fragments are created only after the
 * DatabaseViewModel cache emits in onStart. setupFragments then routes the selector's selection
 * and long-press events into the info fragment and into closing the pane. A mode picked in the
 * popup flows through onMenuItemClick to setMode, which updates both fragments and stores the
 * mode, and onStart reads the stored mode back to label the selector. A submitted search filters
 * the selector for the info fragment's current item type, and collapsing search resets the
 * selector to that type.
 */
package com.torrador.mpa;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.torrador.mpa.content.DatabaseViewModel;
import com.torrador.mpa.fragments.InfoFragment;
import com.torrador.mpa.fragments.SelectorFragment;
import com.torrador.mpa.views.ObservableSlidingPaneLayout;
import com.torrador.mpa.views.PanelSlideAdapter;

import android.support.v4.view.MenuItemCompat;

import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.graphics.drawable.VectorDrawableCompat;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import music.theory.ScaleLibrary;

import app.formulas.Settings;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

public class MainActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {

    /**
     * Label for each mode, index-aligned with modeValues; for example, index 1 pairs
     * R.string.scales with mode value 1.
     */
    private static final List<Integer> modeLabelIds = Arrays.asList(
            R.string.chords, R.string.scales, R.string.intervals
    );

    /**
     * Mode values as stored through Settings; a value's position here is also its label's position
     * in modeLabelIds.
     */
    private static final List<Integer> modeValues = Arrays.asList(
            0, 1, 2
    );

    static {
        // Runs once when the class loads, before any instance inflates views, so vector drawables
        // can be loaded from resources through the compat path.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private Toolbar toolbar;
    private ObservableSlidingPaneLayout slidingPane;
    private DrawerArrowDrawable drawerArrow;
    /**
     * Assigned in onPrepareOptionsMenu; the selection listener later reads it to collapse search
     * and to find the view whose window token hides the keyboard.
     */
    private MenuItem searchItem;
    /**
     * Null until setupFragments runs; onStart and setMode test this field to know whether the
     * fragments exist yet.
     */
    private SelectorFragment selectorFragment;
    private InfoFragment infoFragment;
    private TextView modeSelector;

    /**
     * A value outside modeValues gives -1, and modeLabelIds.get(-1) would then throw, so callers
     * rely on the stored mode being 0, 1 or 2.
     */
    private static int indexOfMode(int mode) {
        return modeValues.indexOf(mode);
    }

    private void hideKeyboard(View anchor) {
        InputMethodManager imm = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);

        // getSystemService may return null, in which case hiding the keyboard is skipped.
        if (imm != null) {
            imm.hideSoftInputFromWindow(anchor.getWindowToken(), 0);
        }
    }

    private void showModeMenu(View anchor) {
        // The popup opens centred on the mode selector, and its clicks go to onMenuItemClick.
        PopupMenu popup = new PopupMenu(this, anchor, Gravity.CENTER);
        popup.inflate(R.menu.mode_selector);
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    /**
     * The anchor parameter is not read; it lets this method serve as a View.OnClickListener
     * through a method reference.
     */
    private void toggleDrawer(View anchor) {
        if (slidingPane.isOpen()) {
            slidingPane.closePane();
        } else {
            slidingPane.openPane();
        }
    }

    private void setupFragments() {
        View progressBar = findViewById(R.id.update_progress);
        // Runs only once the database cache has emitted, so the progress view is hidden at that
        // point.
        progressBar.setVisibility(View.INVISIBLE);
        int i = indexOfMode(Settings.getMode(this));
        modeSelector.setText(modeLabelIds.get(i));
        modeSelector.setVisibility(View.VISIBLE);

        // The pane reports layout changes with a flag that decides whether the navigation icon is
        // shown.
        slidingPane.setOnLayoutChangeListener(this::updateNavigationIcon);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // The fields are assigned inline so the listener below can reach them. commit() is
        // asynchronous, so the fragments are not attached yet when setListener runs.
        ft.replace(R.id.selector_fragment_container, selectorFragment = new SelectorFragment(), "SelectorFragment");
        ft.replace(R.id.info_fragment_container, infoFragment = new InfoFragment(), "InfoFragment");
        ft.commit();

        // -- Join fragments

        selectorFragment.setListener(
            new SelectorFragment.SelectionListener() {

                private void collapseAndClose() {
                    // The search item is collapsed only when that setting is enabled, but the pane
                    // is always closed.
                    if (Settings.isCollapseMenuOnSelect(MainActivity.this)) {
                        MenuItemCompat.collapseActionView(searchItem);
                    }
                    slidingPane.closePane();
                }

                @Override
                public void onNewItemSelected() {
                    infoFragment.onNewItemSelected();
                }

                @Override
                public void onItemSelected(long entryId) {
                    // ---- Collapse the search item and update the pane after a short delay
                    slidingPane.postDelayed(this::collapseAndClose, 150L);
                    // --- Hide keyboard
                    View actionView = MenuItemCompat.getActionView(searchItem);
                    // The keyboard is hidden at once, while collapsing and closing wait for the
                    // 150 ms delay posted above.
                    hideKeyboard(actionView);
                    // -- Pass event to info panel
                    infoFragment.onItemSelected(entryId);
                }

                @Override
                public void onItemLongPressed(long entryId) {
                    infoFragment.onItemLongPressed(entryId);
                }
            }
        );
    }

    /**
     * When show is false, both the icon and the listener are null, which removes the navigation
     * button from the toolbar.
     */
    private void updateNavigationIcon(boolean show) {
        Drawable navIcon = null;
        Toolbar.OnClickListener navListener = null;

        if (show) {
            // -- Update the arrow drawable from the pane state
            drawerArrow.setProgress(slidingPane.isOpen() ? 1.0f : 0.0f);
            navIcon = drawerArrow;
            // A tap on the arrow toggles the pane.
            navListener = this::toggleDrawer;
        }
        toolbar.setNavigationIcon(navIcon);
        toolbar.setNavigationOnClickListener(navListener);
    }

    public void setMode(int newMode) {
        // Before setupFragments has run, nothing happens here and the mode is not saved.
        if (selectorFragment != null && infoFragment != null) {
            selectorFragment.setSelectedIndex(newMode);
            infoFragment.setItemType(newMode);
            Settings.saveMode(this, newMode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scale names and symbols are loaded before the layout is inflated, with the symbols in
        // ENG_NOTATION style.
        ScaleLibrary.INSTANCE.loadNames(this);
        ScaleLibrary.INSTANCE.loadSymbols(this, ScaleLibrary.NotationStyle.ENG_NOTATION);

        setContentView(R.layout.main_activity);

        toolbar = findViewById(R.id.main_toolbar);
        // The toolbar becomes the action bar, so onCreateOptionsMenu inflates its items into it.
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // The title is hidden; the mode selector inside the toolbar shows the current mode
            // instead.
            ab.setDisplayShowTitleEnabled(false);
        }

        modeSelector = toolbar.findViewById(R.id.mode_selector);

        modeSelector.setOnClickListener(this::showModeMenu);

        drawerArrow = new DrawerArrowDrawable(this);
        drawerArrow.setColor(Color.WHITE);

        slidingPane = findViewById(R.id.sliding_pane);
        slidingPane.setShadowResourceLeft(R.drawable.pane_left_shadow);
        // The slide listener receives the same drawerArrow that updateNavigationIcon installs as
        // the navigation icon.
        slidingPane.setPanelSlideListener(new PanelSlideAdapter(drawerArrow));
        // A transparent fade colour keeps the content under the sliding panel from being dimmed as
        // the panel moves.
        slidingPane.setSliderFadeColor(Color.TRANSPARENT);

        VectorDrawableCompat modeSelectorIcon = VectorDrawableCompat.create(
                getResources(), R.drawable.ic_arrow_drop_down_white_24dp, getTheme());

        // The drop-down icon goes in the end slot: on the right in left-to-right layouts and on
        // the left in right-to-left ones.
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(
                modeSelector,
                null, null,
                modeSelectorIcon,
                null
        );

        if (savedInstanceState == null) {
            // With readAgain false, defaults are written only if they have not been applied
            // before, so values the user changed are kept.
            PreferenceManager.setDefaultValues(getBaseContext(), R.xml.settings, false);
        }
        else {
            Locale loc = (Locale) savedInstanceState.getSerializable("LOCALE");
            if (loc != null && !Locale.getDefault().equals(loc)) {
                // Locale has changed since the state was saved
            }
        }

        // The launch intent is passed through the same onNewIntent path that later intents use.
        onNewIntent(getIntent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);

        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // handle selection of mode
        int modeIndex = 0;

        switch (item.getItemId()) {
            case R.id.chords_mode:
                modeIndex = 0;
                break;
            case R.id.scales_mode:
                modeIndex = 1;
                break;
            case R.id.intervals_mode:
                modeIndex = 2;
                break;

            default:
                // Returning false for any other id leaves the click unhandled.
                return false;

        }
        // The label changes even when setMode does nothing because the fragments are not created
        // yet.
        modeSelector.setText(modeLabelIds.get(modeIndex));

        setMode(modeValues.get(modeIndex));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // MenuActions gets the item first, and the superclass handles it only if MenuActions
        // returns false.
        return MenuActions.handle(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This runs every time the menu is prepared, and each run installs a new SearchCallbacks,
        // so querySubmitted starts false again.
        searchItem = menu.findItem(R.id.action_search);
        searchItem.setVisible(true);

        SearchView sv = (SearchView) MenuItemCompat.getActionView(searchItem);

        SearchCallbacks callbacks = new SearchCallbacks();
        sv.setOnQueryTextListener(callbacks);
        sv.setOnQueryTextFocusChangeListener(callbacks);
        MenuItemCompat.setOnActionExpandListener(searchItem, callbacks);

        menu.findItem(R.id.action_bookmarks).setVisible(true);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads the locale back from this key when the activity is recreated.
        outState.putSerializable("LOCALE", Locale.getDefault());
    }

    /**
     * Subscriptions added in onStart are released by clear() in onStop.
     */
    private final CompositeDisposable subscriptions = new CompositeDisposable();

    @Override
    public void onStart() {
        super.onStart();
        // The fragments are set up once, so a return from the background keeps them and their
        // state; a stop before the database has loaded subscribes again here.
        if (selectorFragment == null) subscriptions.add(
            ViewModelProviders
                .of(this)
                .get(DatabaseViewModel.class)
                .getCache()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setupFragments)
        );

        // The theme, mode label and panel width are re-read on every start, so settings changed
        // while the activity was stopped take effect.
        Settings.applyTheme(this);
        int i = indexOfMode(Settings.getMode(this));
        modeSelector.setText(modeLabelIds.get(i));

        View panel = findViewById(R.id.info_fragment_container);
        ViewGroup.LayoutParams params = panel.getLayoutParams();

        // The info panel fills the parent when the setting is on; otherwise it uses the
        // info_fragment_width dimension.
        params.width = Settings.isFullWidthInfo(this) ?
                ViewGroup.LayoutParams.MATCH_PARENT :
                getResources().getDimensionPixelSize(R.dimen.info_fragment_width);
        panel.setLayoutParams(params);
    }

    @Override
    protected void onStop() {
        // clear() disposes a pending cache subscription but leaves the container usable, so the
        // next onStart can add to it again.
        subscriptions.clear();
        super.onStop();
    }

    private class SearchCallbacks
        implements SearchView.OnQueryTextListener,
                   View.OnFocusChangeListener,
                   MenuItemCompat.OnActionExpandListener {

        /**
         * Set by a non-empty submit and cleared on collapse; it decides whether collapsing closes
         * the pane.
         */
        private boolean querySubmitted;

        @Override
        public boolean onQueryTextSubmit(String query) {
            // An empty or null query sets no flag and opens no pane, but it still goes to the
            // selector filter below.
            if (query != null && query.length() > 0)  {
                // Flag that this session was submitted
                querySubmitted = true;

                // Only when a query was sent
                openDrawerIfClosed();
            }
            selectorFragment.setSelectedIndexAndFilter(
                    infoFragment.getItemType(),
                    query
            );

            return true;
        }

        private void openDrawerIfClosed() {
            // openPane() is called only when isSlideable() is true and isOpen() is false.
            if (slidingPane.isSlideable() && !slidingPane.isOpen()) {
                slidingPane.openPane();
            }
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Typing is accepted without action, so the list is filtered only when a query is
            // submitted.
            return true;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {

        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
            // Collapsing search sets the selector back to the info fragment's current item type.
            selectorFragment.setSelectedIndex(
                    infoFragment.getItemType()
            );

            // Expanded => Collapsed
            if (querySubmitted) {
                // The pane is closed only if a query was submitted while search was expanded.
                slidingPane.closePane();

                querySubmitted = false;
            }

            return true;
        }

        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
            // Returning true lets the search item expand.
            return true;
        }
    }
}
