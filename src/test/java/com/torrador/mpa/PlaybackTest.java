/*
 * Tests playback and MIDI export by reading back the tmp.mid file that playback and MidiExporter
 * write. midi() checks the track length field and turns the file into "tempo:notes", so each
 * assertion can compare a whole file as a string. Robolectric's media player is set to treat any
 * source as one second long, and advancing the main looper stands in for real playback time. The
 * icon helper reads which drawable resource the play button currently shows.
 */
package com.torrador.mpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;

import app.formulas.MidiExporter;

import java.io.File;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import music.theory.Accidental;
import music.theory.Note;
import music.theory.NoteNames;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final File file = new File(context.getFilesDir(), "tmp.mid");

    /** The host's player takes any data source as one second of sound. */
    @Before
    public void mediaInfo() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Reads tmp.mid: "tempo:notes", note-ons of one tick joined by " ", ticks by "|". The track
     * length must be the bytes written.
     */
    private String midi() throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        // A standard MIDI file has a 14-byte header chunk, then "MTrk" and a 4-byte track length.
        // With a single track, the length at offset 18 must equal the file size minus 22.
        assertEquals(bytes.length - 22, ByteBuffer.wrap(bytes).getInt(18));
        Track track = MidiSystem.getSequence(file).getTracks()[0];
        StringBuilder s = new StringBuilder();
        long tick = -1;
        for (int i = 0; i < track.size(); i++) {
            MidiMessage m = track.get(i).getMessage();
            // Meta type 0x51 is the MIDI set-tempo event, whose three data bytes give microseconds
            // per quarter note. BigInteger reads them as one big-endian number, so 120 bpm gives
            // 500000.
            if (m instanceof MetaMessage && ((MetaMessage) m).getType() == 0x51) {
                s.append(new BigInteger(((MetaMessage) m).getData())).append(':');
            } else if (m instanceof ShortMessage && ((ShortMessage) m).getCommand() == ShortMessage.NOTE_ON) {
                long at = track.get(i).getTick();
                // The first note has no separator, and a note on the same tick as the one before
                // is joined by a space. Otherwise "|" marks a later tick, so "60|64|67|60 64 67"
                // is an arpeggio followed by a chord.
                s.append(tick < 0 ? "" : tick == at ? " " : "|").append(((ShortMessage) m).getData1());
                tick = at;
            }
        }
        return s.toString();
    }

    private static int icon(ImageView view) {
        return shadowOf(view.getDrawable().getCurrent()).getCreatedFromResId();
    }

    private static void play(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    @Test
    public void playButtonPlaysChordAndScaleAndLoops() throws Exception {
        ActivityController<MainActivity> controller = TestApp.launch();
        MainActivity activity = controller.get();
        ImageView playButton = activity.findViewById(R.id.play_button);

        playButton.performClick();
        TestApp.idle();
        // The default is a C major chord at 120 bpm, all on one tick. C in octave 3 is MIDI 60.
        assertEquals("500000:60 64 67", midi());
        assertEquals(R.drawable.ic_stop_24dp, icon(playButton));
        activity.findViewById(R.id.loop_button).performClick();
        play(Duration.ofSeconds(3));
        // With looping on, three seconds of one-second sound still leaves the stop icon showing.
        // Once looping is off, playback ends and the play icon returns.
        assertEquals(R.drawable.ic_stop_24dp, icon(playButton));
        activity.findViewById(R.id.loop_button).performClick();
        play(Duration.ofSeconds(3));
        assertEquals(R.drawable.ic_play_arrow_24dp, icon(playButton));

        activity.onMenuItemClick(new RoboMenuItem(R.id.scales_mode));
        playButton.performClick();
        // A scale plays one note per tick, from C up to the C above it.
        assertEquals("500000:60|62|64|65|67|69|71|72", midi());
        // A second click while playing stops playback at once.
        playButton.performClick();
        assertEquals(R.drawable.ic_play_arrow_24dp, icon(playButton));

        activity.findViewById(R.id.loop_button).performClick();
        controller.pause().stop().destroy();
        // The loop state is stored, so a new activity starts with its loop button selected.
        assertTrue(TestApp.start().findViewById(R.id.loop_button).isSelected());
    }

    @Test
    public void autoplayFollowsVoicingInversionAndTempo() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("voicing", "2")
                .putString("tempo", "60").putBoolean("autoplay", true).commit();
        MainActivity activity = TestApp.start();

        Toolbar card = activity.findViewById(R.id.info_card_toolbar);
        card.getMenu().performIdentifierAction(R.id.inversion_1, 0);
        // Tempo 60 gives 1000000 µs per beat. Autoplay with the first inversion plays E G C as an
        // arpeggio and then as a chord.
        assertEquals("1000000:52|55|60|52 55 60", midi());

        activity.onMenuItemClick(new RoboMenuItem(R.id.intervals_mode));
        TestApp.row(activity, "Major third").performClick();
        // An interval plays only as its two notes in turn.
        assertEquals("1000000:60|64", midi());
    }

    private String export(boolean sequential, boolean harmonic, int tempo, Note... notes) throws Exception {
        List<Note> list = Arrays.asList(notes);
        assertTrue(MidiExporter.exportMidi(context, "tmp.mid", tempo, list, sequential, harmonic));
        return midi();
    }

    @Test
    public void notesMapToMidiNumbersAcrossOctavesAndAccidentals() throws Exception {
        // Notes are numbered by pitch, not by letter: Cb3 is 59 like B2, B#3 is 72 like C4, Ebb3
        // is 62 and F##3 is 67.
        assertEquals("500000:60|72|59|78|70|59|72|62|67", export(true, false, 120,
                Note.noteC(3), Note.noteC(4), Note.noteB(2),
                Note.create(4, NoteNames.F, Accidental.SHARP), Note.create(3, NoteNames.B, Accidental.FLAT),
                Note.raw(3, NoteNames.C, Accidental.FLAT), Note.raw(3, NoteNames.B, Accidental.SHARP),
                Note.raw(3, NoteNames.E, Accidental.DOUBLE_FLAT), Note.raw(3, NoteNames.F, Accidental.DOUBLE_SHARP)));
    }

    @Test
    public void tempoAndLayoutsFollowTheFlags() throws Exception {
        Note[] ceg = {Note.noteC(3), Note.noteE(3), Note.noteG(3)};
        // The tempo is 60000000 divided by the bpm with integer division, so 90 gives 666666. With
        // only the harmonic flag the notes form one chord, with only the sequential flag an
        // arpeggio, and with both the arpeggio comes before the chord.
        assertEquals("1000000:60 64 67", export(false, true, 60, ceg));
        assertEquals("300000:60|64|67", export(true, false, 200, ceg));
        assertEquals("666666:60|64|67|60 64 67", export(true, true, 90, ceg));
        // With neither flag set, the layout is still an arpeggio.
        assertEquals("375000:60|64|67", export(false, false, 160, ceg));
        assertTrue(MidiExporter.exportMidiNotes(context, "tmp.mid", 120, Arrays.asList(ceg)));
        assertEquals("500000:60|64|67", midi());
    }
}
