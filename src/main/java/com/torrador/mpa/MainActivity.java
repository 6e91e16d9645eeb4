package com.torrador.mpa;

import android.arch.lifecycle.r_2;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.s_2;
import android.support.v4.widget.a0_2;
import android.support.v7.app.e_2;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.m1;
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

import d0.n_2;

import j0.d_2;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import music.theory.ScaleLibrary;

import app.formulas.Settings;

import w0.a_2;

public class MainActivity extends android.support.v7.app.c_2 implements m1.c_2 {

    /**
     * This list and modeValues are parallel; the same index picks a label and its mode.
     */
    private static final List<Integer> modeLabelIds = Arrays.asList(
            R.string.chords, R.string.scales, R.string.intervals
    );

    private static final List<Integer> modeValues = Arrays.asList(
            0, 1, 2
    );

    static {
        e_2.v(true);
    }

    private Toolbar toolbar;
    private ObservableSlidingPaneLayout slidingPane;
    private d_2 drawerArrow;
    private MenuItem searchItem;
    private SelectorFragment selectorFragment;
    private InfoFragment infoFragment;
    private TextView modeSelector;

    /**
     * Returns -1 for an unknown mode, and modeLabelIds.get(-1) then throws.
     */
    private static int indexOfMode(int mode) {
        return modeValues.indexOf(mode);
    }

    private void hideKeyboard(View anchor) {
        InputMethodManager imm = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null) {
            imm.hideSoftInputFromWindow(anchor.getWindowToken(), 0);
        }
    }

    private void showModeMenu(View anchor) {
        m1 popup = new m1(this, anchor, Gravity.CENTER);
        popup.b(R.menu.mode_selector);
        popup.c(this);
        popup.d();
    }

    private void toggleDrawer(View anchor) {
        if (slidingPane.j()) {
            slidingPane.a();
        } else {
            slidingPane.m();
        }
    }

    private void setupFragments() {
        View progressBar = findViewById(R.id.update_progress);
        progressBar.setVisibility(View.INVISIBLE);
        // This runs from the subscription set up in onStart, so it comes after the first onStart.
        int i = indexOfMode(Settings.getMode(this));
        modeSelector.setText(modeLabelIds.get(i));
        modeSelector.setVisibility(View.VISIBLE);

        // The navigation icon follows the pane's layout changes.
        slidingPane.setOnLayoutChangeListener(this::updateNavigationIcon);

        s_2 ft = j().a();

        ft.f(R.id.selector_fragment_container, selectorFragment = new SelectorFragment(), "SelectorFragment");
        ft.f(R.id.info_fragment_container, infoFragment = new InfoFragment(), "InfoFragment");
        ft.c();

        // -- Join fragments

        selectorFragment.setSelectionListener(
            new SelectorFragment.SelectionListener() {

                private void collapseAndClose() {
                    if (Settings.isCollapseMenuOnSelect(MainActivity.this)) {
                        n_2.a(searchItem);
                    }
                    slidingPane.a();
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
                    View actionView = n_2.b(searchItem);
                    // The action view is read from searchItem, which is only set in
                    // onPrepareOptionsMenu.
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

    private void updateNavigationIcon(boolean show) {
        Drawable navIcon = null;
        Toolbar.OnClickListener navListener = null;

        if (show) {
            // -- Update the arrow drawable from the pane state
            drawerArrow.e(slidingPane.j() ? 1.0f : 0.0f);
            navIcon = drawerArrow;
            navListener = this::toggleDrawer;
        }
        // When show is false both are null, which removes the icon and its click handler.
        toolbar.setNavigationIcon(navIcon);
        toolbar.setNavigationOnClickListener(navListener);
    }

    public void setMode(int newMode) {
        // Until setupFragments has created both fragments this does nothing, and the mode is not
        // saved either.
        if (selectorFragment != null && infoFragment != null) {
            selectorFragment.showMode(newMode);
            infoFragment.setMode(newMode);
            Settings.saveMode(this, newMode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScaleLibrary.INSTANCE.init(this);
        ScaleLibrary.INSTANCE.setNotation(this, ScaleLibrary.NotationStyle.ENG_NOTATION);

        setContentView(R.layout.main_activity);

        toolbar = findViewById(R.id.main_toolbar);
        y(toolbar);

        android.support.v7.app.a_2 ab = s();
        if (ab != null) {
            ab.s(false);
        }

        modeSelector = toolbar.findViewById(R.id.mode_selector);

        modeSelector.setOnClickListener(this::showModeMenu);

        drawerArrow = new d_2(this);
        drawerArrow.c(Color.WHITE);

        slidingPane = findViewById(R.id.sliding_pane);
        slidingPane.setShadowResourceLeft(R.drawable.pane_left_shadow);
        slidingPane.setPanelSlideListener(new PanelSlideAdapter(drawerArrow));
        slidingPane.setSliderFadeColor(Color.TRANSPARENT);

        android.support.graphics.drawable.g_2 modeSelectorIcon = android.support.graphics.drawable.g_2.b(
                getResources(), R.drawable.ic_arrow_drop_down_white_24dp, getTheme());

        a0_2.h(
                modeSelector,
                null, null,
                modeSelectorIcon,
                null
        );

        if (savedInstanceState == null) {
            // With false as the last argument, defaults are applied only if they have not been
            // applied before.
            PreferenceManager.setDefaultValues(getBaseContext(), R.xml.settings, false);
        }
        else {
            // The "LOCALE" key must match the one written in onSaveInstanceState.
            Locale loc = (Locale) savedInstanceState.getSerializable("LOCALE");
            if (loc != null && !Locale.getDefault().equals(loc)) {
                // Locale has changed since the state was saved
            }
        }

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

        // modeIndex indexes both parallel lists; unknown item ids return false so the click is not
        // consumed.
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
                return false;

        }
        modeSelector.setText(modeLabelIds.get(modeIndex));

        setMode(modeValues.get(modeIndex));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return com.torrador.mpa.MenuActions.handle(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // searchItem is assigned here and later used by the selection listener.
        searchItem = menu.findItem(R.id.action_search);
        searchItem.setVisible(true);

        SearchView sv = (SearchView) n_2.b(searchItem);

        // Each menu preparation makes a fresh callbacks object, so querySubmitted starts false
        // again.
        SearchCallbacks callbacks = new SearchCallbacks();
        sv.setOnQueryTextListener(callbacks);
        sv.setOnQueryTextFocusChangeListener(callbacks);
        n_2.i(searchItem, callbacks);

        menu.findItem(R.id.action_bookmarks).setVisible(true);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("LOCALE", Locale.getDefault());
    }

    /**
     * Subscriptions added in onStart are released by e() in onStop.
     */
    private final a_2 subscriptions = new a_2();

    @Override
    public void onStart() {
        super.onStart();
        subscriptions.a(
            r_2
                .b(this)
                .a(DatabaseViewModel.class)
                .getDatabase()
                .d()
                .b(v0.a_2.a())
                .c(this::setupFragments)
        );

        Settings.applyTheme(this);
        int i = indexOfMode(Settings.getMode(this));
        modeSelector.setText(modeLabelIds.get(i));

        View panel = findViewById(R.id.info_fragment_container);
        ViewGroup.LayoutParams params = panel.getLayoutParams();

        // Either full width or the fixed info_fragment_width dimension in pixels.
        params.width = Settings.isFullWidthInfo(this) ?
                ViewGroup.LayoutParams.MATCH_PARENT :
                getResources().getDimensionPixelSize(R.dimen.info_fragment_width);
        panel.setLayoutParams(params);
    }

    @Override
    protected void onStop() {
        subscriptions.e();
        super.onStop();
    }

    private class SearchCallbacks
        implements SearchView.m_2,
                   View.OnFocusChangeListener,
                   n_2.b_2 {

        private boolean querySubmitted;

        @Override
        public boolean a(String query) {
            // Only a non-empty query sets the flag and moves the pane; a null or empty query still
            // reaches search.
            if (query != null && query.length() > 0)  {
                // Flag that this session was submitted
                querySubmitted = true;

                // Only when a query was sent
                closeDrawerIfOpen();
            }
            selectorFragment.search(
                    infoFragment.getMode(),
                    query
            );

            return true;
        }

        private void closeDrawerIfOpen() {
            // m() is called only when k() is true and j() is false.
            if (slidingPane.k() && !slidingPane.j()) {
                slidingPane.m();
            }
        }

        @Override
        public boolean b(String newText) {
            return true;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {

        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
            selectorFragment.showMode(
                    infoFragment.getMode()
            );

            // Expanded => Collapsed
            if (querySubmitted) {
                slidingPane.a();

                querySubmitted = false;
            }

            return true;
        }

        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
            return true;
        }
    }
}
