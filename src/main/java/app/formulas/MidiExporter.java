package app.formulas;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import music.theory.Accidental;
import music.theory.Note;

/**
 * Implements utility for MIDI file exporting functionality.
 */
public class MidiExporter {
    // MIDI File Header for a Format 0, one track, 960 ticks per quarter note.
    private static final byte[] HEADER = new byte[]{
            0x4d, 0x54, 0x68, 0x64, // MIDI header chunk.
            0x00, 0x00, 0x00, 0x06, // Consists in six bytes...
            0x00, 0x00, // The music is written in a format 0...
            0x00, 0x01, // In one track...
            0x03, (byte) 0xc0, // Each quarter is divided into 960 ticks.
            0x4d, 0x54, 0x72, 0x6b, // Track header.
    };
    // End of track event.
    private static final byte TRACK_END[] = new byte[]{
            0, (byte) 0xff, 0x2f, 0
    };
    // Tempo event.
    private static final byte TEMPO[] = new byte[]{
            0, (byte) 0xff,
            (byte) 0x51,
            (byte) 0x3,
            (byte) 0xcc, (byte) 0xcc, (byte) 0xcc
    };
    // Note event.
    private static final byte NOTE_EVENT[] = new byte[]{
            0, // Time is relative to previous events.
            (byte) 0x90, // Status: note on in channel 0.
            (byte) 0xcc, // MIDI note code
            (byte) 0x7f, // Maximum velocity.
            (byte) 0x87, (byte) 0x40, // Note length...
            (byte) 0x80, // Status: note off in channel 0
            (byte) 0xcc, // MIDI note code
            (byte) 0x00,
    };

    public static boolean exportMidi(Context ctx, String basename, int tempo, List<Note> notes, boolean sequential, boolean harmonic) {
        // With neither flag set, the notes are written sequentially, so the track is never empty.
        if (!sequential && !harmonic) {
            sequential = true;
        }
        boolean success = true;
        // Writes into the app's private files directory, replacing any existing file with that
        // name.
        try (FileOutputStream file = ctx.openFileOutput(basename, Context.MODE_PRIVATE)) {
            // Header.
            file.write(HEADER);
            // Write down track length.
            final int trackLen = TEMPO.length + (sequential ? notes.size() * NOTE_EVENT.length : 0) + (harmonic ? notes.size() * 8 + 2 : 0) + TRACK_END.length;
            // A big-endian 32-bit length right after the track header. write(int) keeps only the
            // low byte.
            file.write((trackLen & 0xff000000) >> 24);
            file.write((trackLen & 0x00ff0000) >> 16);
            file.write((trackLen & 0x0000ff00) >> 8);
            file.write((trackLen & 0x000000ff));
            // Write tempo.
            file.write(tempoBytes(tempo));

            if (sequential) {
                // Write down events for each note.
                for (Note note : notes) {
                    file.write(noteEventBytes(note));
                }
            }
            if (harmonic) {
                // Each note-on is h[0..3] with the note at h[2], and each note-off is h[4..7] with
                // the note at h[6]. All note-ons are written before any note-off, so the notes
                // sound together.
                final byte h[] = new byte[]{0, (byte) 0x90, 0x3c, 0x7f, 0x40, (byte) 0x80, 0x3c, 0};
                file.write(0x87);
                for (int i = 0; i < notes.size(); i++) {
                    h[2] = midiNoteByte(notes.get(i));
                    file.write(h, 0, 4);
                }
                file.write(0x8f);
                for (int i = 0; i < notes.size(); i++) {
                    h[6] = midiNoteByte(notes.get(i));
                    file.write(h, 4, 4);
                }
            }
            // End of track: a fixed length and fixed parameter event.
            file.write(TRACK_END);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            success = false;
        } catch (IOException e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * Writes the same per-note events as the sequential branch of exportMidi.
     */
    public static boolean exportMidiNotes(Context ctx, String basename, int tempo, List<Note> notes) {
        boolean success = true;
        try (FileOutputStream file = ctx.openFileOutput(basename, Context.MODE_PRIVATE)) {
            // Header.
            file.write(HEADER);
            // Write down track length.
            final int trackLen = TEMPO.length + NOTE_EVENT.length * notes.size() + TRACK_END.length;
            file.write((trackLen & 0xff000000) >> 24);
            file.write((trackLen & 0x00ff0000) >> 16);
            file.write((trackLen & 0x0000ff00) >> 8);
            file.write((trackLen & 0x000000ff));
            // Write tempo.
            file.write(tempoBytes(tempo));
            // Write down events for each note.
            for (int i = 0; i < notes.size(); i++) {
                file.write(noteEventBytes(notes.get(i)));
            }
            // End of track: a fixed length and fixed parameter event.
            file.write(TRACK_END);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            success = false;
        } catch (IOException e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    private static byte[] tempoBytes(int tempo) {
        // tempo is in beats per minute and must be positive. A tempo of 0 throws
        // ArithmeticException, which is not caught here. A tempo of 120 gives 500000 microseconds
        // per beat, stored in three bytes.
        final long beatLen = 60000000 / tempo;
        // Overwrites the shared TEMPO array and returns it, so the caller must write it before the
        // next call.
        TEMPO[4] = (byte) ((beatLen & 0xff0000) >> 16);
        TEMPO[5] = (byte) ((beatLen & 0x00ff00) >> 8);
        TEMPO[6] = (byte) ((beatLen & 0x0000ff));
        return TEMPO;
    }

    private static byte[] noteEventBytes(Note note) {
        // Also patches the shared NOTE_EVENT array in place, giving the note-on and note-off the
        // same note.
        NOTE_EVENT[2] = NOTE_EVENT[7] = midiNoteByte(note);
        return NOTE_EVENT;
    }

    private static byte midiNoteByte(Note note) {
        // C in octave 3 maps to MIDI note 60, and midiPitch counts semitones from there.
        return (byte) (midiPitch(note) + 60);
    }

    private static int applyAccidental(int i, Accidental accidental) {
        // Only flat, sharp and natural shift the pitch, by -1, +1 or 0. Any other accidental
        // throws.
        switch (accidental) {
            case FLAT:
                return --i;
            case SHARP:
                return ++i;
            case NATURAL:
                return i;
            default:
                throw new IllegalArgumentException(String.format("MIDI: Unsupported note accidental (index: %d, accidental: %s)!", i, accidental));
        }
    }

    private static int midiPitch(Note note) {
        note = note.respell();
        // Each letter adds its semitone distance from C, and any letter not listed gets 11, the
        // offset for B. F sharp in octave 4 gives 12 + 5 + 1 = 18, which is MIDI 78.
        int pitch = (note.octave - 3) * 12;
        switch (note.letter) {
            case C:
                break;
            case D:
                pitch += 2 * 1;
                break;
            case E:
                pitch += 2 * 2;
                break;
            case F:
                pitch += 2 * 2 + 1;
                break;
            case G:
                pitch += 2 * 3 + 1;
                break;
            case A:
                pitch += 2 * 4 + 1;
                break;
            default:
                pitch += 2 * 5 + 1;
                break;
        }
        return applyAccidental(pitch, note.accidental);
    }
}
