/*
 * Pins the spelling rules of Note: how create, raw and forced differ, the index encoding,
 * transposition, respelling and moving a note by an accidental. create respells single accidentals
 * across the semitone letter pairs E-F and B-C, raw keeps the spelling as given, and forced notes
 * come back unchanged. The s helper compares through toString, so expected values use its
 * notation: the octave number after the spelling, b for flat, # for sharp and x for double sharp.
 */
package music.theory;

import static music.theory.Accidental.DOUBLE_FLAT;
import static music.theory.Accidental.DOUBLE_SHARP;
import static music.theory.Accidental.FLAT;
import static music.theory.Accidental.NATURAL;
import static music.theory.Accidental.SHARP;
import static music.theory.NoteNames.B;
import static music.theory.NoteNames.C;
import static music.theory.NoteNames.D;
import static music.theory.NoteNames.E;
import static music.theory.NoteNames.F;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoteRulesTest {

    private static String s(Note n) {
        return n.toString();
    }

    @Test
    public void createRespellsSingleAccidentalsOnTheLetterBoundaries() {
        // E#3 becomes F3 and Fb3 becomes E3 in the same octave, while B#3 and Cb4 move to the
        // neighbouring octave number.
        assertEquals("F3", s(Note.create(3, E, SHARP)));
        assertEquals("E3", s(Note.create(3, F, FLAT)));
        assertEquals("C4", s(Note.create(3, B, SHARP)));
        assertEquals("B3", s(Note.create(4, C, FLAT)));
        // At octave 1, Cb gives B1 rather than B0, unlike Cb4 giving B3 above.
        assertEquals("B1", s(Note.create(1, C, FLAT)));
        // create keeps double accidentals; only raw keeps a single accidental such as E#3.
        assertEquals("Ebb3", s(Note.create(3, E, DOUBLE_FLAT)));
        assertEquals("E#3", s(Note.raw(3, E, SHARP)));
    }

    @Test
    public void indexEncodingRoundTripsEverySpelling() {
        // These fixed values pin the encoding for sharp, flat and double-flat spellings of C and
        // D, so any change to the encoding fails here.
        assertEquals(404, Note.raw(4, C, SHARP).toIndex());
        assertEquals(406, Note.raw(4, D, FLAT).toIndex());
        assertEquals(366, Note.raw(4, C, FLAT).toIndex());
        assertEquals(362, Note.raw(4, C, DOUBLE_FLAT).toIndex());
        for (int octave = 2; octave <= 4; octave++) {
            for (NoteNames letter : NoteNames.values()) {
                for (Accidental a : Accidental.values()) {
                    // Decoding a raw spelling equals create of the same parts, so fromIndex
                    // applies create's respelling: raw E#3 comes back as F3.
                    assertEquals(Note.create(octave, letter, a), Note.fromIndex(Note.raw(octave, letter, a).toIndex()));
                }
            }
        }
        // An index outside the encoding is rejected rather than mapped to some note.
        assertThrows(IllegalArgumentException.class, () -> Note.fromIndex(99));
    }

    @Test
    public void transposeAndRespellGiveNaturalOrSharpSpellings() {
        assertEquals("C#4", s(Note.noteC(4).transpose(1)));
        assertEquals("C4", s(Note.noteB(3).transpose(1)));
        assertEquals("B3", s(Note.noteC(4).transpose(-1)));
        // Transposing spells the result with naturals or sharps: Db4 up two semitones is D#4, not
        // Eb4.
        assertEquals("D#4", s(Note.raw(4, D, FLAT).transpose(2)));
        assertEquals("C5", s(Note.noteC(4).transpose(12)));
        // Forced notes keep their spelling: both transpose(0) and respell return the same object.
        Note forced = Note.forced(3, D, FLAT);
        assertSame(forced, forced.transpose(0));

        // respell gives the natural-or-sharp form: Ebb4 is D4, Cb4 is B3 in the octave below, and
        // B#3 is C4 in the octave above.
        assertEquals("D4", s(Note.raw(4, E, DOUBLE_FLAT).respell()));
        assertEquals("B3", s(Note.raw(4, C, FLAT).respell()));
        assertEquals("C4", s(Note.raw(3, B, SHARP).respell()));
        assertSame(forced, forced.respell());
        assertTrue(Note.raw(4, C, SHARP).isEnharmonic(Note.raw(4, D, FLAT)));
        // isEnharmonic compares pitch only, while equals also compares spelling.
        assertFalse(Note.raw(4, C, SHARP).equals(Note.raw(4, D, FLAT)));
        assertTrue(Note.raw(4, D, DOUBLE_FLAT).isEnharmonic(Note.noteC(4)));
        // D double sharp sounds as E4, so raising it one semitone gives F4.
        assertEquals("F4", s(Note.raw(4, D, DOUBLE_SHARP).raise()));
    }

    @Test
    public void shiftByAccidentalMovesLetterPastDoubleAccidentals() {
        Note d = Note.noteD(3);
        // Shifting by NATURAL returns the same instance.
        assertSame(d, d.shiftByAccidental(NATURAL));
        assertEquals("Cb3", s(Note.noteC(3).shiftByAccidental(FLAT)));
        // When the accidental would go past a double flat, the letter moves down instead: Bb3
        // lowered two semitones is Ab3, and Cb3 lowered two is Bbb2 in the octave below.
        assertEquals("Ab3", s(Note.raw(3, B, FLAT).shiftByAccidental(DOUBLE_FLAT)));
        assertEquals("Bbb2", s(Note.raw(3, C, FLAT).shiftByAccidental(DOUBLE_FLAT)));
        assertEquals("Ebb3", s(Note.raw(3, F, FLAT).shiftByAccidental(DOUBLE_FLAT)));
        // Sharpward the same holds: B#3 raised two semitones is Cx4, crossing into octave 4.
        assertEquals("Cx4", s(Note.raw(3, B, SHARP).shiftByAccidental(DOUBLE_SHARP)));
        assertEquals("Fx3", s(Note.raw(3, E, SHARP).shiftByAccidental(DOUBLE_SHARP)));
        assertEquals("Ex3", s(Note.raw(3, D, DOUBLE_SHARP).shiftByAccidental(DOUBLE_SHARP)));
        // These two shifts throw IllegalStateException instead of returning a note.
        assertThrows(IllegalStateException.class, () -> Note.raw(3, C, DOUBLE_FLAT).shiftByAccidental(DOUBLE_FLAT));
        assertThrows(IllegalStateException.class, () -> Note.raw(3, E, DOUBLE_SHARP).shiftByAccidental(DOUBLE_SHARP));
    }
}
