/*
 * Checks ScaleLibrary's chord formulas, octave rotation and note formatting through the shared
 * INSTANCE. ChordFormula.parse reads space-separated degrees, with parentheses marking forced
 * degrees and text after = as the display name; buildRawNotes keeps every accidental the degrees
 * produce, while buildSpelledNotes respells them. format and TextJoiner.joinLabels use the symbol
 * set last passed to loadSymbols, which is state on the singleton, so the @After method restores
 * English symbols for the next test.
 */
package music.theory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.formulas.TextJoiner;

import java.util.Arrays;
import java.util.List;

import music.theory.ScaleLibrary.ChordFormula;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScaleLibraryTest {

    private static final ScaleLibrary LIB = ScaleLibrary.INSTANCE;

    /**
     * Parses the formula, builds raw or spelled notes from root and formats them without the
     * English override.
     */
    private static String notes(String formula, Note root, boolean raw) {
        ChordFormula f = ChordFormula.parse(formula);
        return LIB.format(raw ? f.buildRawNotes(root) : f.buildSpelledNotes(root), false);
    }

    @After
    public void englishSymbols() {
        LIB.loadSymbols(RuntimeEnvironment.getApplication(), ScaleLibrary.NotationStyle.ENG_NOTATION);
    }

    @Test
    public void formulaParsesForcedDegreesAndDisplayPartAndBuildsNotes() {
        // Parenthesised degrees still count toward size, and the part after = replaces the degrees
        // as the toString text.
        ChordFormula f = ChordFormula.parse("1 b3 5 (bb7) (9)=m(add9)");
        assertEquals("m(add9)", f.toString());
        assertEquals(5, f.size());
        List<Note> c = f.buildRawNotes(Note.noteC(3));
        // From C3 the raw notes keep Bbb3 and place the 9 at D4, a ninth above the root; forced
        // degrees print in parentheses.
        assertEquals("[C3, Eb3, G3, (Bbb3), (D4)]", c.toString());
        // Spelled, the Bbb becomes A, and format drops the octave numbers.
        assertEquals("C Eb G (A) (D)", notes("1 b3 5 (bb7) (9)", Note.noteC(3), false));
        assertEquals("1 3 5", ChordFormula.parse("1 3 5").toString());
        // From C#3 the raw third is E#; spelling turns it into F while keeping G# for the fifth.
        assertEquals("C# E# G#", notes("1 3 5", Note.raw(3, NoteNames.C, Accidental.SHARP), true));
        assertEquals("C# F G#", notes("1 3 5", Note.raw(3, NoteNames.C, Accidental.SHARP), false));
        assertEquals("F# A C#", notes("1 b3 5", Note.raw(3, NoteNames.F, Accidental.SHARP), false));
        // A G flat root spells its triad Gb Bb Db.
        assertEquals("Gb Bb Db", notes("1 3 5", Note.raw(3, NoteNames.G, Accidental.FLAT), false));
        // From a D5 root the spelled notes start at D3, and the 12 lands an octave and a fifth
        // higher at A4.
        assertEquals("[D3, A4]", ChordFormula.parse("1 12").buildSpelledNotes(Note.noteD(5)).toString());
    }

    @Test
    public void formulaSizeChecks() {
        // True for three and for seven degrees, with outer spaces and forced degrees allowed;
        // false for eight degrees, a lone 1, a formula not starting at 1, an unknown token or
        // null.
        assertTrue(ChordFormula.hasSizeUpToSeven("1 3 5"));
        assertTrue(ChordFormula.hasSizeUpToSeven(" 1 2 b3 4 5 b6 (b7) "));
        assertFalse(ChordFormula.hasSizeUpToSeven("1 2 3 4 5 6 7 9"));
        assertFalse(ChordFormula.hasSizeUpToSeven("1"));
        assertFalse(ChordFormula.hasSizeUpToSeven("2 3 5"));
        assertFalse(ChordFormula.hasSizeUpToSeven("1 x3 5"));
        assertFalse(ChordFormula.hasSizeUpToSeven(null));
        // isDyad counts a forced degree as a member.
        assertTrue(ChordFormula.isDyad("1 b3"));
        assertTrue(ChordFormula.isDyad("1 (#11)"));
        assertFalse(ChordFormula.isDyad("1 3 5"));
        // Twelve degrees pass; adding 8 as a thirteenth fails.
        assertTrue(ChordFormula.hasSizeUpToTwelve("1 b2 2 b3 3 4 b5 5 b6 6 b7 7"));
        assertFalse(ChordFormula.hasSizeUpToTwelve("1 b2 2 b3 3 4 b5 5 b6 6 b7 7 8"));
    }

    @Test
    public void rotateOctaveMovesTheTopDownBySpan() {
        List<Note> chord = Arrays.asList(Note.noteC(3), Note.noteE(3), Note.noteG(3), Note.raw(3, NoteNames.B, Accidental.FLAT));
        // Notes from index n on drop below the rest and move to the front: with n=1, E3 G3 Bb3
        // fall an octave to E2 G2 Bb2, ahead of C3.
        assertEquals("[E2, G2, Bb2, C3]", ScaleLibrary.rotateOctave(chord, 1).toString());
        assertEquals("[Bb2, C3, E3, G3]", ScaleLibrary.rotateOctave(chord, 3).toString());
        List<Note> ninth = Arrays.asList(Note.noteC(3), Note.noteE(3), Note.noteD(4));
        // C3 to D4 spans more than an octave, so the moved notes fall two octaves: E3 to E1 and D4
        // to D2.
        assertEquals("[E1, D2, C3]", ScaleLibrary.rotateOctave(ninth, 1).toString());
        // An n of 0 or of the full size returns the same list, and null input gives null.
        assertSame(chord, ScaleLibrary.rotateOctave(chord, 0));
        assertSame(chord, ScaleLibrary.rotateOctave(chord, 4));
        assertNull(ScaleLibrary.rotateOctave(null, 1));
        // A rotated list is unmodifiable.
        assertThrows(UnsupportedOperationException.class, () -> ScaleLibrary.rotateOctave(chord, 1).add(chord.get(0)));
        // Dropping E1 an octave is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ScaleLibrary.rotateOctave(Arrays.asList(Note.noteC(1), Note.noteE(1)), 1));
    }

    @Test
    public void formatAndJoinLabelsUseTheLoadedSymbols() {
        LIB.loadNames(RuntimeEnvironment.getApplication());
        LIB.loadSymbols(RuntimeEnvironment.getApplication(), ScaleLibrary.NotationStyle.WESTERN_EUROPEAN_NOTATION);
        List<Note> notes = Arrays.asList(Note.noteB(3), Note.forced(4, NoteNames.D, Accidental.SHARP), Note.raw(4, NoteNames.B, Accidental.FLAT));
        // Western European symbols name B as H, and forced notes print in parentheses; passing
        // true switches back to English letters.
        assertEquals("H (D#) Hb", LIB.format(notes, false));
        assertEquals("B (D#) Bb", LIB.format(notes, true));
        assertEquals("", LIB.format(Arrays.asList(), false));
        // joinLabels puts the root name before each comma-separated symbol and joins the labels
        // with a comma and space; a non-null bass adds /bass to every label.
        assertEquals("HM, Hmaj", TextJoiner.joinLabels(Note.noteB(3), "M,maj", null).toString());
        assertEquals("Cm/Hb, Cmin/Hb", TextJoiner.joinLabels(Note.noteC(3), "m,min", notes.get(2)).toString());
        assertEquals("C7/E", TextJoiner.joinLabels(Note.noteC(3), "7", Note.noteE(3)).toString());
    }
}
