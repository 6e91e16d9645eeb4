/*
 * Shows one item of the current type (a formula applied to a root note) as title, alternative
 * names, symbol, formula, note list and piano markup, with bookmarking and MIDI playback. onResume
 * reads the settings and calls setItemType, which restores the last root and item through
 * setChord, loadItem and refreshViews. Piano, selector, bookmark and inversion events take the
 * same path and may then call startPlayback. setChord builds currentNotes from chordFormula, and
 * displayedNotes caches the inverted notes until setChord or setInversionIndex clears it. Playback
 * writes tmp.mid and plays it through mediaPlayer, which exists only between onStart and onStop.
 */
package com.torrador.mpa.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torrador.mpa.R;
import com.torrador.mpa.content.DatabaseViewModel;
import com.torrador.mpa.views.PianoScrollView;
import com.torrador.mpa.views.PianoView;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import app.formulas.FormulaDatabase;
import app.formulas.MidiExporter;
import app.formulas.Settings;
import app.formulas.TextJoiner;
import app.items.BookmarkCursorAdapter;
import app.items.ItemEditDialog;

import music.theory.Note;
import music.theory.ScaleLibrary;

public class InfoFragment extends Fragment implements SelectorFragment.SelectionListener,
        Toolbar.OnMenuItemClickListener {

    /**
     * Menu ids in inversion order: the list index is the inversion number, with 0 for root
     * position, so onMenuItemClick maps an item back to an inversion with indexOf.
     */
    private static final List<Integer> inversionIds =
            Arrays.asList(R.id.root_position,
                    R.id.inversion_1, R.id.inversion_2, R.id.inversion_3,
                    R.id.inversion_4, R.id.inversion_5, R.id.inversion_6, R.id.inversion_7);
    /**
     * Title strings for inversions 1 to 7; buildTitle reads index inversion - 1 because root
     * position has no entry.
     */
    private static final List<Integer> inversionNames =
            Arrays.asList(R.string.inversion_1, R.string.inversion_2, R.string.inversion_3,
                    R.string.inversion_4, R.string.inversion_5, R.string.inversion_6,
                    R.string.inversion_7);

    /**
     * Reused by buildTitle; the builder itself is returned, so its text is overwritten by the next
     * call.
     */
    private final StringBuilder titleBuilder = new StringBuilder(256);
    /**
     * Reused by formatLabel in the same way; each call clears and refills it.
     */
    private final StringBuilder labelBuilder = new StringBuilder(256);
    private View loopButton;

    /**
     * Root note that the current formula is built on.
     */
    private Note currentChord;
    private long itemId;
    private String itemName;
    private String chordSymbolName;
    private ScaleLibrary.ChordFormula chordFormula;

    /**
     * Notes of the item built from currentChord by setChord; null until a formula has been parsed.
     */
    private List<Note> currentNotes;
    /**
     * Inverted notes for inversionIndex; null means refreshViews must rotate currentNotes again.
     */
    private List<Note> displayedNotes;

    private Toolbar toolbar;
    private ImageView playButton;
    private ImageView bookmarkButton;
    private TextView entityNameView;
    private TextView alternativeNamesView;
    private TextView chordSymbolView;
    private TextView formulaView;
    private TextView notesView;
    private PianoView pianoView;
    private PianoScrollView pianoScrollView;
    private Drawable playIcon;
    private Drawable stopIcon;

    private boolean bookmarked;
    private boolean looping;
    /**
     * 0 shows a symbol and inversions, 1 hides the symbol and repeats the first note an octave up,
     * 2 shows a symbol without inversions.
     */
    private int itemType;
    /**
     * 0 is root position; only type 0 keeps a nonzero value.
     */
    private int inversionIndex;
    private boolean useAltNotation;
    private boolean useLatinNames;
    private boolean showBookmarkNames;
    private boolean autoPlay;
    private int tempo;
    /**
     * Read from settings in onResume and used only for type 0 in startPlayback.
     */
    private int voicingMode;
    private boolean scrollToPiano;

    private MediaPlayer mediaPlayer;

    /**
     * Returning true marks every touch on the pane as handled.
     */
    private static boolean consumeTouch(View v, MotionEvent ev) {
        return true;
    }

    /**
     * Keeps inversionIndex; setChord only clears the cache, so refreshViews inverts the notes of
     * the new root.
     */
    private void onChordSelected(Note chord) {
        setChord(chord);
        refreshViews();
        if (autoPlay) startPlayback(looping);
    }

    private void onPlayClicked(View v) {
        togglePlayback();
    }

    private void onBookmarkClicked(View v) {
        toggleBookmark();
    }

    /**
     * The flag always changes, but a player is only updated while it plays; otherwise
     * startPlayback applies it next time.
     */
    private void onLoopClicked(View v) {
        looping = !looping;
        v.setSelected(looping);

        if (mediaPlayer.isPlaying()) {
            mediaPlayer.setLooping(looping);
        }
    }

    /**
     * Swaps the button to the stop icon once the player is prepared.
     */
    @SuppressWarnings("deprecation")
    private void onPrepared(MediaPlayer player) {
        updatePlayIcon(true);
    }

    @SuppressWarnings("deprecation")
    private void onCompletion(MediaPlayer player) {
        updatePlayIcon(false);
    }

    /**
     * The cursor holds the root index in column 2 and the item id in column 3. setChord runs first
     * so that loadItem, which calls setChord(currentChord) after parsing the formula, builds the
     * notes on the bookmarked root.
     */
    private void onBookmarkItemSelected(Cursor cursor, DialogInterface dialog, int pos) {
        dialog.dismiss();
        cursor.moveToPosition(pos);
        setChord(Note.fromIndex(cursor.getInt(2)));
        loadItem(cursor.getLong(3));
        refreshViews();
        if (autoPlay) startPlayback(looping);
    }

    /**
     * Only shows the group and checks the root item; inversionIndex itself is reset by loadItem.
     */
    private void showInversionMenu() {
        final Menu menu = toolbar.getMenu();
        menu.setGroupVisible(R.id.inversion_items, true);
        menu.findItem(R.id.root_position).setChecked(true);
    }

    private void hideInversionMenu() {
        toolbar.getMenu().setGroupVisible(R.id.inversion_items, false);
    }

    private void hideAllInversionItems() {
        toolbar.getMenu().setGroupVisible(R.id.inversion_items, false);
    }

    /**
     * depth is the highest inversion to offer. loadItem passes chordFormula.size() - 1, so a
     * three-note formula gives 2: root position, inversion_1 and inversion_2 are visible and the
     * other five are hidden.
     */
    private void updateInversionVisibility(int depth) {
        final Menu menu = toolbar.getMenu();
        for (int i = 0; i < inversionIds.size(); ++i) {
            menu.findItem(inversionIds.get(i)).setVisible(i <= depth);
        }
    }

    /**
     * Ignored for every type but 0. Clearing displayedNotes makes refreshViews rotate the notes
     * for the new inversion.
     */
    private void setInversionIndex(int inversion) {
        if (itemType != 0) return;

        inversionIndex = inversion;
        displayedNotes = null;
    }

    /**
     * Resolves id to a row, falling back to the first id of the type when the row is missing. If
     * the resolved id is -1, itemId is parsed from the row's first field instead, and -1 is kept
     * when that is not a number.
     */
    private void loadItem(long id) {
        FormulaDatabase database = getDatabase();
        String[] row = database.getItemRow(itemType, id);
        // When the item is not in the database, fall back to the first item
        // of this type
        if (row == null) {
            id = database.getFirstId(itemType);
            row = database.getItemRow(itemType, id);
        }
        if (id != -1) {
            itemId = id;
        } else {
            try {
                itemId = Long.parseLong(row[0]);
            } catch (NumberFormatException e) {
                itemId = -1;
            }
        }
        // The formula must be parsed before setChord, because setChord builds currentNotes from
        // chordFormula.
        chordFormula = ScaleLibrary.ChordFormula.parse(FormulaDatabase.getFormula(row));
        // Rebuilds the notes of the current root with the new formula; skipped while no root has
        // been set.
        if (currentChord != null) setChord(currentChord);
        itemName = FormulaDatabase.getName(row);
        if (itemType == 0 || itemType == 2) {
            chordSymbolName = FormulaDatabase.getSymbol(row);
            // A new chord resets to root position and offers one inversion per note below the top
            // of the formula.
            if (itemType == 0) {
                showInversionMenu();
                updateInversionVisibility(chordFormula.size() - 1);
                setInversionIndex(0);
            }
        }
        // Save this item as last viewed item
        Settings.setLastItemId(getActivity(), itemType, id);
    }

    /**
     * Stores the root, rebuilds currentNotes from chordFormula, and saves the root per item type.
     * If no formula is parsed yet, currentNotes keeps its previous value.
     */
    private void setChord(Note chord) {
        currentChord = chord;

        if (chordFormula != null) {
            // useAltNotation picks raw notes over spelled notes.
            currentNotes = useAltNotation
                    ? chordFormula.buildRawNotes(chord)
                    : chordFormula.buildSpelledNotes(chord);
            // repeat the first note an octave higher
            if (itemType == 1) {
                // For type 1, seven formula notes become eight, the last being the first an octave
                // higher.
                Note bottomNote = currentNotes.get(0);
                currentNotes.add(bottomNote.shiftOctave(1));
            }
        }

        // Any inversion cached for the old root is dropped so refreshViews rebuilds it.
        displayedNotes = null;

        // Save this chord as last selected root for this item type
        Settings.setLastRoot(getActivity(), itemType, chord);
    }

    @SuppressWarnings("deprecation")
    private void updatePlayIcon(boolean isPlaying) {
        playButton.setImageDrawable(isPlaying ? stopIcon : playIcon);
    }

    /**
     * The dialog gets this fragment as its target, so its result arrives in onActivityResult. That
     * method switches on the result code only, so this request code and the edit dialog's are both
     * 8977.
     */
    private void showAddItemDialog() {
        FragmentManager manager = getFragmentManager();
        //noinspection ConstantConditions
        if (manager == null) return;

        Bundle args = new Bundle();
        args.putInt("ItemType", itemType);
        ItemEditDialog dialog = new ItemEditDialog();
        dialog.setArguments(args);
        final int REQUEST_CREATE_CUSTOM = 8977;
        dialog.setTargetFragment(this, REQUEST_CREATE_CUSTOM);

        dialog.show(manager, "AddCustomItemDialog");
    }

    /**
     * An empty cursor is closed at once and a toast is shown. Otherwise the activity manages the
     * cursor, and the dialog hands the same cursor to onBookmarkItemSelected when a row is picked.
     */
    private void showBookmarksDialog() {
        Activity activity = getActivity();
        Cursor cursor = getDatabase().getStarredCursor(itemType);
        if (cursor.getCount() == 0) {
            cursor.close();
            Toast.makeText(activity, getString(R.string.starred_empty_msg),
                    Toast.LENGTH_SHORT).show();

        } else {
            //noinspection deprecation
            activity.startManagingCursor(cursor);
            BookmarkCursorAdapter adapter = new BookmarkCursorAdapter(activity, cursor);
            adapter.setUseLatinNames(useLatinNames);
            adapter.setUseAltNotation(useAltNotation);
            adapter.setShowFormula(showBookmarkNames);
            new AlertDialog.Builder(activity)
                    .setAdapter(adapter, (dialog, pos)
                            -> onBookmarkItemSelected(cursor, dialog, pos))
                    .show();
        }
    }

    /**
     * Edits the item currently shown, identified by itemType and itemId, under the same request
     * code and tag as the add dialog.
     */
    private void showEditCustomItemDialog() {
        FragmentManager manager = getFragmentManager();
        //noinspection ConstantConditions
        if (manager == null) return;

        Bundle args = new Bundle();
        args.putInt("ItemType", itemType);
        args.putLong("ItemId", itemId);
        ItemEditDialog dialog = new ItemEditDialog();
        dialog.setArguments(args);
        final int REQUEST_EDIT_CUSTOM = 8977;
        dialog.setTargetFragment(this, REQUEST_EDIT_CUSTOM);

        dialog.show(manager, "AddCustomItemDialog");
    }

    /**
     * Stops any playback, writes the notes to tmp.mid in the app's private files, and plays that
     * file. Type 1 uses exportMidiNotes; the other types go through exportMidi with arpeggio and
     * chord flags.
     */
    @SuppressWarnings("deprecation")
    private void startPlayback(boolean loop) {
        stopPlayback();
        final Context context = getActivity();

        boolean playArpeggio, playChord;
        if (itemType == 0) {
            // Mode 0 plays the chord alone, mode 1 the arpeggio alone and mode 2 both. Any unknown
            // mode sets neither, and exportMidi then plays the arpeggio.
            switch (voicingMode) {
                case 0:
                    playArpeggio = false;
                    playChord = true;
                    break;
                case 1:
                    playArpeggio = true;
                    playChord = false;
                    break;
                case 2:
                    playArpeggio = playChord = true;
                    break;
                default:
                    playArpeggio = playChord = false;
                    break;
            }
            // play the inverted chord when an inversion is shown
            List<Note> notes = inversionIndex > 0 && displayedNotes != null
                    ? displayedNotes
                    : currentNotes;
            MidiExporter.exportMidi(context, "tmp.mid", tempo, notes,
                    playArpeggio, playChord);
        } else if (itemType == 1) {
            MidiExporter.exportMidiNotes(context, "tmp.mid", tempo, currentNotes);
        } else {
            // Types other than 0 and 1 always play the arpeggio alone.
            playArpeggio = true;
            playChord = false;
            MidiExporter.exportMidi(context, "tmp.mid", tempo, currentNotes,
                    playArpeggio, playChord);
        }

        // reset returns the player to its idle state, where setDataSource is allowed after a
        // previous file. prepare runs synchronously before start. An IOException is only logged,
        // and playback does not start.
        try (FileInputStream input = context.openFileInput("tmp.mid")) {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(input.getFD());
            mediaPlayer.setLooping(loop);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Only acts while playing. startPlayback, refreshViews and onPause call it so audio never
     * outlives the shown item.
     */
    @SuppressWarnings("deprecation")
    private void stopPlayback() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            updatePlayIcon(false);
        }
    }

    /**
     * The star is keyed by type, root index and item id. The flag, the button and the
     * bookmarks-used setting change only when setStarred reports success.
     */
    private void toggleBookmark() {
        final FormulaDatabase database = getDatabase();
        if (database.setStarred(itemType, currentChord.toIndex(), itemId, !bookmarked)) {
            bookmarked = !bookmarked;
            bookmarkButton.setSelected(bookmarked);
            Settings.setBookmarksUsed(getActivity(), true);
        }
    }

    /**
     * Nothing plays while currentNotes is null, since no formula has been parsed yet.
     */
    private void togglePlayback() {
        //noinspection deprecation
        if (mediaPlayer.isPlaying()) {
            stopPlayback();
        } else {
            if  (currentNotes != null) startPlayback(looping);
        }
    }

    /**
     * Redraws every view from the current state and stops playback first so sound and display
     * match.
     */
    private void refreshViews() {
        if (itemType == -1) return;

        stopPlayback();

        entityNameView.setText(buildTitle(currentChord, itemName, inversionIndex));

        final String altNames = getDatabase().getAlternativeNames(itemType, itemId);
        if (altNames != null) {
            alternativeNamesView.setVisibility(View.VISIBLE);
            alternativeNamesView.setText(altNames);
        } else {
            alternativeNamesView.setVisibility(View.GONE);
        }

        List<Note> markup = currentNotes;
        if (itemType != 1) {
            // lowest note of a freshly inverted chord, shown in the symbol
            Note bassNote = null;
            if (inversionIndex > 0) {
                // The inversion is rotated only when the cache is empty, and bassNote is set only
                // then. When a cached inversion is reused, the symbol is shown without a bass
                // note.
                if (displayedNotes == null) {
                    displayedNotes = ScaleLibrary.rotateOctave(markup, inversionIndex);
                    if (itemType == 0) {
                        bassNote = displayedNotes.get(0);
                    }
                }
                markup = displayedNotes;
            }

            chordSymbolView.setText(formatLabel(getString(R.string.symbol),
                    TextJoiner.joinLabels(currentChord, chordSymbolName, bassNote)));
        }
        // Type 1 skips the symbol and always marks currentNotes, so the octave note added by
        // setChord is included.
        formulaView.setText(formatLabel(getString(R.string.formula),
                chordFormula.toString()));
        notesView.setText(formatLabel(getString(R.string.notes),
                ScaleLibrary.INSTANCE.format(markup, useLatinNames)));

        pianoView.selectNote(currentChord);
        pianoView.setMarkup(markup);

        if (scrollToPiano) pianoScrollView.ensureSelectionVisible();

        // The bookmark state is re-read for the pair of root index and item id on each refresh.
        bookmarked = getDatabase().isStarred(currentChord.toIndex(), itemId);
        bookmarkButton.setSelected(bookmarked);
    }

    /**
     * Produces "label: value", for example "Formula: " followed by the formula text.
     */
    private CharSequence formatLabel(CharSequence label, CharSequence value) {
        labelBuilder.setLength(0);
        return labelBuilder.append(label).append(": ").append(value);
    }

    /**
     * Gives the chord name, a space and the item name, plus ", " and the inversion name when
     * inversionIndex > 0. Inversion 2 reads inversionNames index 1. The test reads the field while
     * the name reads the parameter; every call passes the field.
     */
    private CharSequence buildTitle(Note chord, String itemName, int inversion) {
        titleBuilder.setLength(0);

        titleBuilder.append(getChordName(chord)).append(" ").append(itemName);

        if (inversionIndex > 0) {
            titleBuilder.append(", ")
                    .append(getString(inversionNames.get(inversion - 1)));
        }
        return titleBuilder;
    }

    /**
     * The view model is scoped to the activity, so its single background load is shared, and every
     * call gets the database from the same one-item replay subject.
     */
    private FormulaDatabase getDatabase() {
        return ViewModelProviders.of(getActivity())
                .get(DatabaseViewModel.class)
                .getCache().await();
    }

    /**
     * useLatinNames chooses the localized note name over the symbol.
     */
    public String getChordName(Note chord) {
        return useLatinNames ? ScaleLibrary.INSTANCE.localizedName(chord)
                : ScaleLibrary.INSTANCE.symbol(chord);
    }

    public int getItemType() {
        return itemType;
    }

    /**
     * Maps -1 to type 0 and sets the menu and symbol visibility. It then restores the last root
     * and item. setChord runs before loadItem and may use the previous type's formula, but
     * loadItem parses the new formula and rebuilds the notes.
     */
    public void setItemType(int itemType) {
        this.itemType = itemType == -1 ? 0 : itemType;
        chordSymbolView.setVisibility(this.itemType != 1 ? View.VISIBLE : View.GONE);

        switch (this.itemType) {
            case 0:
                showInversionMenu();
                break;
            case 1:
                inversionIndex = 0;
                hideAllInversionItems();
                break;
            case 2:
                inversionIndex = 0;
                hideInversionMenu();
                break;
        }

        FragmentActivity activity = getActivity();
        setChord(Settings.getLastRoot(activity, this.itemType));

        long id = Settings.getLastItemId(activity, this.itemType);
        if (id == -1) id = Settings.getDefaultItemId(activity, this.itemType);
        loadItem(id);
        refreshViews();
    }

    /**
     * Result codes -2 and -3 carry an item id in the intent and fall through to -4, which loads
     * with -1. Each of the three clears the selector's filter; other codes are ignored.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        FragmentManager fManager = getFragmentManager();
        if (fManager == null) return;
        SelectorFragment selectorFragment = (SelectorFragment) fManager
                .findFragmentByTag("SelectorFragment");

        long itemId = -1;
        switch (resultCode) {
            case -2:
            case -3:
                itemId = ItemEditDialog.getItemIdFromIntent(data);
                // fall through
            case -4:
                onItemSelected(itemId);
                selectorFragment.applyFilter(null);
                break;
        }
    }

    /**
     * Both icons are built once from vector resources with the context's theme, so updatePlayIcon
     * only swaps drawables.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Resources resources = getResources();
        Resources.Theme theme = context.getTheme();
        playIcon = VectorDrawableCompat
                .create(resources, R.drawable.ic_play_arrow_24dp, theme);
        stopIcon = VectorDrawableCompat
                .create(resources, R.drawable.ic_stop_24dp, theme);
    }

    @Override
    public void onNewItemSelected() {
        showAddItemDialog();
    }

    /**
     * Loads the item, redraws, and plays it when auto-play is set.
     */
    @Override
    public void onItemSelected(long itemId) {
        loadItem(itemId);
        refreshViews();
        if (autoPlay) startPlayback(looping);
    }

    /**
     * The pressed id is not used; the dialog edits the item currently shown.
     */
    @Override
    public void onItemLongPressed(long itemId) {
        showEditCustomItemDialog();
    }

    /**
     * The piano's parent is cast to PianoScrollView, so the layout must nest the keyboard directly
     * inside one.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View view = inflater.inflate(R.layout.info_pane_fragment, container, false);
        // Consume touches so they don't reach the views beneath this pane
        view.setOnTouchListener(InfoFragment::consumeTouch);

        // Set up the toolbar
        toolbar = view.findViewById(R.id.info_card_toolbar);
        toolbar.inflateMenu(R.menu.info_card_toolbar);
        toolbar.setOnMenuItemClickListener(this);

        // Set up the component views
        playButton = view.findViewById(R.id.play_button);
        loopButton = view.findViewById(R.id.loop_button);
        bookmarkButton = view.findViewById(R.id.bookmark);

        entityNameView = view.findViewById(R.id.entity_name);
        alternativeNamesView = view.findViewById(R.id.alternative_names);
        chordSymbolView = view.findViewById(R.id.chord_symbol);
        formulaView = view.findViewById(R.id.item_formula);
        notesView = view.findViewById(R.id.item_notes);
        pianoView = view.findViewById(R.id.piano_keyboard);
        pianoScrollView = (PianoScrollView) pianoView.getParent();

        pianoView.setOnSelectionChangedListener(this::onChordSelected);

        // Needed for onOptionsItemSelected to receive the bookmarks action.
        setHasOptionsMenu(true);

        // Set up the button listeners
        playButton.setOnClickListener(this::onPlayClicked);
        bookmarkButton.setOnClickListener(this::onBookmarkClicked);
        loopButton.setOnClickListener(this::onLoopClicked);

        return view;
    }

    /**
     * Every clicked toolbar item gets checked. Only items in inversionIds change the inversion,
     * since indexOf returns -1 for the rest, and every click is reported handled.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        item.setChecked(true);
        int inversion = inversionIds.indexOf(item.getItemId());
        if (inversion >= 0) {
            setInversionIndex(inversion);
            refreshViews();
            if (autoPlay) startPlayback(looping);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_bookmarks) {
            showBookmarksDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops sound whenever the fragment leaves the foreground.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onPause() {
        super.onPause();
        stopPlayback();
    }

    /**
     * Settings are re-read on every resume. setItemType then reloads the root and item and
     * redraws, so changes made elsewhere show up here. Notation 0 loads English symbols and any
     * other value Western European ones.
     */
    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();

        // Make volume control adjust music
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Get the settings
        int notation = Settings.getNotation(activity);
        ScaleLibrary.INSTANCE.loadSymbols(activity, notation == 0
                ? ScaleLibrary.NotationStyle.ENG_NOTATION
                : ScaleLibrary.NotationStyle.WESTERN_EUROPEAN_NOTATION);
        useAltNotation = Settings.useAltNotation(activity);
        useLatinNames = Settings.useLatinNames(activity);
        showBookmarkNames = Settings.showBookmarkNames(activity);
        autoPlay = Settings.isAutoPlay(activity);
        tempo = Settings.getTempo(activity);
        voicingMode = Settings.getVoicingMode(activity);
        scrollToPiano = Settings.isScrollToPiano(getActivity());

        // Keep screen on if settings indicate so
        getView().setKeepScreenOn(Settings.isKeepScreenOn(activity));

        // Set item type
        setItemType(Settings.getMode(activity));
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onStart() {
        // The loop state is restored from settings before the player is created, and startPlayback
        // passes it to the player.
        super.onStart();

        // Get the loop button state
        looping = Settings.isLooping(getActivity());
        loopButton.setSelected(looping);

        // A new player is made here and released and cleared in onStop, so handlers that use it rely
        // on running between the two.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this::onPrepared);
        mediaPlayer.setOnCompletionListener(this::onCompletion);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onStop() {
        // Saved so onStart restores the loop button state.
        Settings.setLooping(getActivity(), looping);
        // Releasing frees the player's resources, and clearing the field stops a released player
        // from being reused.
        mediaPlayer.release();
        mediaPlayer = null;
        super.onStop();
    }
}
