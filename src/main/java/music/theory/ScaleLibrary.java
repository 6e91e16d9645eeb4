/*
 * Holds one shared instance that turns Notes into text and, through the nested ChordFormula, turns
 * formula strings such as "1 b3 5" into lists of Notes. A formula's degrees index a table of major
 * scales, one seven-note row per natural root letter. The notes it picks are then shifted by
 * octave and by the root's and the degree's accidentals. Localized names must be loaded with
 * loadNames before localizedName or a localized format call. Symbols start as plain letters and
 * can be replaced by loadSymbols. The instance keeps one StringBuilder that every format call
 * clears and reuses.
 */
package music.theory;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum ScaleLibrary {
    /**
     * The single enum constant is the shared holder of the loaded names, symbols and format
     * buffer.
     */
    INSTANCE;

    public enum NotationStyle {
        ENG_NOTATION, WESTERN_EUROPEAN_NOTATION;
    }

    /**
     * Major scales for the natural root letters C to B, seven notes per root
     */
    final private static List<Note> NOTES = Arrays.asList(
            Note.noteC(3),
            Note.noteD(3),
            Note.noteE(3),
            Note.noteF(3),
            Note.noteG(3),
            Note.noteA(3),
            Note.noteB(3),

            Note.noteD(3),
            Note.noteE(3),
            Note.noteF(3).raise(),
            Note.noteG(3),
            Note.noteA(3),
            Note.noteB(3),
            Note.noteC(4).raise(),

            Note.noteE(3),
            Note.noteF(3).raise(),
            Note.noteG(3).raise(),
            Note.noteA(3),
            Note.noteB(3),
            Note.noteC(4).raise(),
            Note.noteD(4).raise(),

            Note.noteF(3),
            Note.noteG(3),
            Note.noteA(3),
            Note.noteB(3).lower(),
            Note.noteC(4),
            Note.noteD(4),
            Note.noteE(4),

            Note.noteG(3),
            Note.noteA(3),
            Note.noteB(3),
            Note.noteC(4),
            Note.noteD(4),
            Note.noteE(4),
            Note.noteF(4).raise(),

            Note.noteA(3),
            Note.noteB(3),
            Note.noteC(4).raise(),
            Note.noteD(4),
            Note.noteE(4),
            Note.noteF(4).raise(),
            Note.noteG(4).raise(),

            Note.noteB(3),
            Note.noteC(4).raise(),
            Note.noteD(4).raise(),
            Note.noteE(4),
            Note.noteF(4).raise(),
            Note.noteG(4).raise(),
            Note.noteA(4).raise());

    final private static int[] STEP_PATTERN = new int[]{2, 2, 1, 2, 2, 2, 1, 2, 2, 1, 2, 2, 2};


    /**
     * List of note names for current locale
     */
    private String[] localizedNames;


    /**
     * List of symbols for various notation styles
     */
    private String[] symbols = new String[]{"C", "D", "E", "F", "G", "A", "B"};

    /**
     * Temporary buffer builder for scale formatting
     */
    final private StringBuilder builder = new StringBuilder(128);

    /**
     * Rotates the scale so that it starts at the given position. The notes moved
     * to the front are shifted down by the span of the scale in octaves.
     *
     * @param scale    the scale
     * @param position the position of the new first note
     * @return the rotated scale, or the given scale if the position is out of range
     */
    public static List<Note> rotateOctave(List<Note> scale, int position) {
        // A null scale counts as size 0, so it is returned unchanged as null.
        int size = (scale != null) ? scale.size() : 0;
        // Position 0 or a position at or past the end leaves the scale as given; only a real
        // rotation builds a new list.
        if (position > 0 && position < size) {
            // Span in octaves plus one. For C3 to B3 the semitone indexes are 24 and 35, so 1 + 11
            // / 12 = 1 and the notes moved to the front drop one octave.
            int octavesUp = 1 + (scale.get(size - 1).semitoneIndex() - scale.get(0).semitoneIndex()) / 12;
            List<Note> rotated = new ArrayList<Note>(size);
            for (int i = position; i < size; ++i) {
                // With C3..B3 and position 2 this adds E2, F2, G2, A2 and B2. shiftOctave throws
                // if a note would land in octave 0 or below.
                rotated.add(scale.get(i).shiftOctave(-octavesUp));
            }
            for (int i = 0; i < position; ++i) {
                // The notes before the position keep their octave, so the C3..B3 example ends with
                // C3 and D3.
                rotated.add(scale.get(i));
            }
            scale = Collections.unmodifiableList(rotated);
        }
        return scale;
    }

    /**
     * Returns the localized name string of the note
     *
     * @param note the note
     * @return a localized name
     */
    public String localizedName(Note note) {
        // Names exist only after loadNames, so calling this first throws rather than returning a
        // partial name.
        if (localizedNames == null) {
            throw new IllegalStateException("Note names have not been loaded");
        }
        // The letter's step (C = 0 to B = 6) indexes the loaded array, so the array must list
        // names in that order.
        String result = localizedNames[note.letter.step()];
        // The accidental's text is appended, for example "#" for SHARP or "x" for DOUBLE_SHARP;
        // NATURAL adds nothing.
        return (note.accidental != Accidental.NATURAL) ? result + note.accidental.toString() : result;
    }

    /**
     * Format a scale to a String.
     *
     * @param scale  the list of notes
     * @param localized true to use the localized names, false to use the symbols
     * @return the notes separated by spaces
     */
    public String format(List<Note> scale, boolean localized) {
        // The shared builder is cleared at the start of each call, so no text from an earlier call
        // remains; the result is a new String.
        builder.setLength(0);
        for (Note note : scale) {
            if (builder.length() > 0) {
                builder.append(" ");
            }
            if (note.forced) {
                builder.append("(");
            }
            // When localized is true, localizedName throws unless loadNames ran earlier.
            builder.append(!localized ? symbol(note) : localizedName(note));
            if (note.forced) {
                builder.append(")");
            }
        }
        return builder.toString();
    }

    /**
     * Returns the symbol label string of the note
     *
     * @param note the note
     * @return a symbol for the note
     */
    public String symbol(Note note) {
        // symbols starts as the seven letters C to B, so this works before loadSymbols; it becomes
        // null only if a loaded resource array is null.
        if (symbols == null) {
            throw new IllegalStateException("Note symbols have not been loaded");
        }
        // For F sharp, step 3 selects "F" and the accidental adds "#", giving "F#".
        String result = symbols[note.letter.step()];
        return (note.accidental != Accidental.NATURAL) ? result + note.accidental.toString() : result;
    }

    /**
     * Loads the localized note names from resources
     *
     * @param activity The requesting activity
     */
    public void loadNames(Context activity) {
        // Replaces any earlier names; the resource array must hold seven entries in step order C
        // to B.
        localizedNames = activity.getResources().getStringArray(NotationResources.NOTE_NAMES_RES);
    }

    /**
     * Loads symbols for the letters
     *
     * @param activity      The requesting activity
     * @param notationStyle The style of symbols
     */
    public void loadSymbols(Context activity, NotationStyle notationStyle) {
        // Any style other than ENG_NOTATION loads the western array.
        symbols = activity.getResources().getStringArray(
                (notationStyle == NotationStyle.ENG_NOTATION) ? NotationResources.ENG_NOTATION_RES
                        : NotationResources.WESTERN_NOTATION_RES);
    }

    /**
     * A formula is a list of scale degrees, each with an optional accidental and optionally in
     * parentheses to mark the note as forced. Text after '=' is kept only as the display name.
     */
    static public class ChordFormula {

        /**
         * Matches one token: an optional "b", "#" or "bb" before the digits, either bare or
         * wrapped in parentheses.
         */
        private final static Pattern NOTE_TOKEN_PATTERN = Pattern.compile("([b#]?|[b]{2})\\d+|\\(([b#]?|[b]{2})\\d+\\)");
        /**
         * A whole formula must begin with degree 1, followed by whitespace-separated tokens, with
         * optional whitespace at both ends.
         */
        private final static Pattern FORMULA_PATTERN = Pattern.compile("\\s*1(\\s+([b#]?|[b]{2})\\d+|\\s+\\(([b#]?|[b]{2})\\d+\\))*\\s*");

        private List<Integer> degrees;
        private List<Accidental> accidentals;
        private final String source;

        private ChordFormula(String source, List<Integer> degrees, List<Accidental> accidentals) {

            // degrees and accidentals are parallel lists, so entry i of each describes the same
            // chord note.
            if (degrees.size() != accidentals.size()) {
                throw new IllegalArgumentException("Invalid formula data!");
            }

            this.source = source;
            this.degrees = degrees;
            this.accidentals = accidentals;
        }

        private List<Note> buildNotes(Note root, boolean raw) {
            List<Note> notes = new ArrayList<Note>(8);
            // NOTES holds seven entries per root in step order, so root D (step 1) starts its row
            // at index 7.
            final int rootLetterBase = root.letter.step() * 7;

            for (int i = 0; i < degrees.size(); i++) {
                int degree = degrees.get(i);
                Accidental accidental = accidentals.get(i);
                // parse stores parenthesized degrees negated, so the sign is the forced flag.
                boolean forced = (degree < 0);

                // Degrees are 1-based, so degree 3 becomes index 2 and degree 9 becomes index 8.
                degree = Math.abs(degree) - 1;
                // With root D, degree 9 picks row entry 8 % 7 = 1 (E3) and moves it up 8 / 7 = 1
                // octave to E4. The root's accidental is applied first, then the degree's own one.
                Note note = NOTES.get(degree % 7 + rootLetterBase)
                        .shiftOctave(degree / 7).shiftByAccidental(root.accidental).shiftByAccidental(accidental);
                // Spelled notes pass through respell, which rewrites double accidentals, Cb, Fb,
                // E# and B#; raw notes keep the spelling from shiftByAccidental.
                note = raw ? note : note.respell();
                // The forced mark is added after respelling so respell cannot drop it.
                note = forced ? note.markForced() : note;
                notes.add(note);
            }
            return notes;
        }

        /**
         * Parses the degrees before '='; a degree in parentheses is stored negated to mark it forced.
         */
        public static ChordFormula parse(String source) {
            int scanStartPos = 0;
            String action;

            // Only the text before '=' is scanned for degrees.
            int eqAt = source.indexOf('=');
            action = (eqAt >= 0) ? source.substring(0, eqAt) : source;
            Matcher m = NOTE_TOKEN_PATTERN.matcher(action);
            List<Integer> degrees = new ArrayList<Integer>(8);
            List<Accidental> accidentals = new ArrayList<Accidental>(8);
            // Each search restarts at the end of the previous token; parse does not check the
            // whole string against FORMULA_PATTERN.
            while (m.find(scanStartPos)) {
                int matchStartPos = m.start();
                scanStartPos = m.end();
                // For "(b7)" the match covers all four characters, so start moves past '(' and the
                // end is pulled back onto ')'.
                boolean forced = action.charAt(matchStartPos) == '(';
                if (forced) {
                    ++matchStartPos;
                    --scanStartPos;
                }
                Accidental accidental;
                // After one 'b' a second 'b' is checked, so "bb3" gives DOUBLE_FLAT and "b3" gives
                // FLAT with the position on the digit.
                if (action.charAt(matchStartPos) == 'b') {
                    ++matchStartPos;
                    if (action.charAt(matchStartPos) == 'b') {
                        ++matchStartPos;
                        accidental = Accidental.DOUBLE_FLAT;
                    } else {
                        accidental = Accidental.FLAT;
                    }
                } else if (action.charAt(matchStartPos) == '#') {
                    ++matchStartPos;
                    if (action.charAt(matchStartPos) == '#') {
                        ++matchStartPos;
                        accidental = Accidental.DOUBLE_SHARP;
                    } else {
                        accidental = Accidental.SHARP;
                    }

                } else {
                    accidental = Accidental.NATURAL;
                }

                accidentals.add(accidental);
                int degree = 0;
                // The remaining characters up to the end are digits, read as a decimal number;
                // "13" gives 1 * 10 + 3 = 13.
                while (matchStartPos < scanStartPos) {
                    degree = (degree * 10) + (action.charAt(matchStartPos) - '0');
                    ++matchStartPos;
                }

                // The sign carries the forced flag to buildNotes, so "(b7)" is stored as -7 with
                // FLAT.
                degrees.add(forced ? -degree : degree);
                if (forced) {
                    // Steps back over the ')' that was excluded before, so the next search starts
                    // after the closing parenthesis.
                    ++scanStartPos;
                }
            }

            return new ChordFormula(source, degrees, accidentals);
        }

        private static int countTokens(String input) {
            // Any input that fails the full formula pattern, including null or text with '=',
            // counts as 0 tokens.
            if (!matchesFormula(input)) {
                return 0;
            }
            int count = 0;

            Matcher m = NOTE_TOKEN_PATTERN.matcher(input);
            int scanStartPos = 0;

            while (m.find(scanStartPos)) {
                scanStartPos = m.end();
                ++count;
            }

            return count;
        }

        private static boolean matchesFormula(String input) {
            return (input != null) && FORMULA_PATTERN.matcher(input).matches();
        }

        public static boolean hasSizeUpToSeven(String input) {
            int count = countTokens(input);
            // At least two tokens are required, so "1" alone gives false and "1 3 5" gives true.
            return (count > 1 && count <= 7);
        }

        public static boolean isDyad(String input) {
            return countTokens(input) == 2;
        }

        public static boolean hasSizeUpToTwelve(String input) {
            int count = countTokens(input);
            return (count > 1 && count <= 12);
        }

        public List<Note> buildSpelledNotes(Note root) {
            return buildNotes(root, false);
        }

        public List<Note> buildRawNotes(Note root) {
            return buildNotes(root, true);
        }

        public int size() {
            return degrees.size();
        }

        @Override
        public String toString() {
            // For "1 b3 5=m" this returns "m"; without '=' the whole source is returned.
            int cIndex = this.source.indexOf('=');
            return (cIndex >= 0) ? this.source.substring(cIndex + 1) : this.source;
        }
    }
}
