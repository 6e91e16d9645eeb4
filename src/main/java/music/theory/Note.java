package music.theory;

import static music.theory.Accidental.DOUBLE_FLAT;
import static music.theory.Accidental.DOUBLE_SHARP;
import static music.theory.Accidental.FLAT;
import static music.theory.Accidental.NATURAL;
import static music.theory.Accidental.SHARP;
import static music.theory.NoteNames.A;
import static music.theory.NoteNames.B;
import static music.theory.NoteNames.C;
import static music.theory.NoteNames.D;
import static music.theory.NoteNames.E;
import static music.theory.NoteNames.F;
import static music.theory.NoteNames.G;

/**
 * A class representing a note symbol. Note instances are immutable.
 *
 */
public class Note {

    // private constants

    private final static int[] NATURAL_SEMITONES = new int[]{0, 2, 4, 5, 7, 9, 11};
    /**
     * Maps a semitone within the octave (0-11) to a letter step. A black key repeats the step of
     * the white key below it, so equal neighbours mark a sharp. For example, 1 gives step 0 with
     * [0] == [1], which is C#.
     */
    private final static int[] SEMITONE_TO_STEP = new int[]{0, 0, 1, 1, 2, 3, 3, 4, 4, 5, 5, 6};

    /**
     * The octave number.
     */
    public final int octave;

    /**
     * One of the {@link NoteNames} constants.
     */
    public final NoteNames letter;
    /**
     * One of the {@link Accidental} constants.
     */
    public final Accidental accidental;

    /**
     * Marks a note shown in parentheses. Only forced() and markForced() set it, and equals and
     * hashCode ignore it.
     */
    public final boolean forced;

    private Note(int rawOctave, NoteNames letter, Accidental accidental) {
        this(rawOctave, letter, accidental, false);
    }

    private Note(int rawOctave, NoteNames letter, Accidental accidental, boolean forced) {
        this.octave = rawOctave;
        this.letter = letter;
        this.accidental = accidental;
        this.forced = forced;
    }

    private String format(boolean shortForm) {
        StringBuffer sb = new StringBuffer(8);
        if (forced) {
            sb.append("(");
        }
        sb.append(letter.toString());
        sb.append(accidental.toString());
        if (!shortForm) {
            sb.append(octave);
        }
        if (forced) {
            sb.append(")");
        }
        return sb.toString();
    }

    // public attributes and methods

    /**
     * Create a new instance.
     * Accidental handling:
     * <p><ul>
     * <li> E# resolves to F and Fb resolves to E
     * <li> B# bumps octave, resolves to C and Cb lowers octave (not below 1), resolves to B
     * </ul><p>
     *
     * @param octave     the octave
     * @param letter     a letter from A to G
     * @param accidental one of NATURAL, DOUBLE_FLAT, FLAT, SHARP, DOUBLE_SHARP
     * @return the Note instance
     */
    public static Note create(int octave, NoteNames letter, Accidental accidental) {
        // Only a single E#, Fb, B# or Cb is respelled. Double accidentals pass through unchanged.
        if (letter == E && accidental == SHARP) {
            return new Note(octave, NoteNames.F, NATURAL);
        }

        if (letter == F && accidental == FLAT) {
            return new Note(octave, E, NATURAL);
        }

        if (letter == B && accidental == SHARP) {
            return new Note(octave + 1, NoteNames.C, NATURAL);
        }

        // Clamped at octave 1, so create(1, C, FLAT) yields B1, not B0.
        if (letter == NoteNames.C && accidental == FLAT) {
            return new Note(Math.max(octave - 1, 1), B, NATURAL);
        }

        return new Note(octave, letter, accidental);
    }

    /**
     * Create a new instance, without respelling E#, Fb, B# and Cb
     *
     * @param octave     the octave
     * @param letter     a letter from A to G
     * @param accidental one of NATURAL, DOUBLE_FLAT, FLAT, SHARP, DOUBLE_SHARP
     * @return the Note instance
     */
    public static Note raw(int octave, NoteNames letter, Accidental accidental) {
        return new Note(octave, letter, accidental);
    }

    /**
     * Create a new instance, marked as "forced"
     *
     * @param octave     the octave
     * @param letter     a letter from A to G
     * @param accidental one of NATURAL, DOUBLE_FLAT, FLAT, SHARP, DOUBLE_SHARP
     * @return the new Note object, flagged with "forced" bit
     */
    public static Note forced(int octave, NoteNames letter, Accidental accidental) {
        return new Note(octave, letter, accidental, true);
    }

    public static Note noteA(int octave) {
        return create(octave, A, NATURAL);
    }

    static public Note noteB(int octave) {
        return create(octave, B, NATURAL);
    }

    static public Note noteC(int octave) {
        return create(octave, C, NATURAL);
    }

    static public Note noteD(int octave) {
        return create(octave, D, NATURAL);
    }

    static public Note noteE(int octave) {
        return create(octave, E, NATURAL);
    }

    static public Note noteF(int octave) {
        return create(octave, F, NATURAL);
    }

    static public Note noteG(int octave) {
        return create(octave, G, NATURAL);
    }

    /**
     * Builds a note from a value in the format written by {@link #encode(int, NoteNames, Accidental)}.
     */
    static public Note fromIndex(int index) {
        // Values below 100 decode to octave 0 or less, so they are rejected.
        if (index < 100) {
            throw new IllegalArgumentException("Invalid note integer value");
        }

        // Endings 0, 4 and 8 mean natural, sharp and double sharp. A flat leaves 6 and a double
        // flat leaves 2, both borrowed from the next ten, so adding 8 and taking 10 off aValue
        // restores that ten. Db4 = 406 becomes 414 with aValue -4, which is D, flat, octave 4.
        int aValue = index % 10;
        if ((aValue % 4) != 0) {
            index += 8;
            aValue -= 10;
        }
        // A C flat is encoded 30 lower, as step 7 of the octave below: Cb4 = 366 becomes 374.
        if (index % 100 >= 70) index += 30;

        int octave = index / 100;
        NoteNames letter = NoteNames.fromStep(index % 100 / 10);
        Accidental accidental;

        switch (aValue) {
            case 0:
                accidental = Accidental.NATURAL;
                break;
            case 5:
                accidental = Accidental.SHARP;
                break;
            default:
                if (aValue > 0) {
                    accidental = (aValue / 4 == 1) ? Accidental.SHARP : Accidental.DOUBLE_SHARP;
                } else {
                    accidental = (-aValue / 4 == 1) ? Accidental.FLAT : Accidental.DOUBLE_FLAT;
                }
        }

        // Goes through create, so an encoded E#, Fb, B# or Cb decodes respelled rather than as
        // written.
        return create(octave, letter, accidental);
    }

    /**
     * Returns an encoded int value, suitable for storing it as an int in some persistent storage,
     * where C#4 should be different than Db4.
     * <p>The encoding scheme:
     * <p><ul>
     * <li>Octave * 100 plus the letter step (C = 0 to B = 6) * 10
     * <li>A sharp adds 4 and a double sharp adds 8
     * <li>A flat subtracts 4 and a double flat subtracts 8; for the letter C another 30 is subtracted
     * </ul><p>
     *
     * @param octave     the octave
     * @param letter     a letter from A to G
     * @param accidental one of NATURAL, DOUBLE_FLAT, FLAT, SHARP, DOUBLE_SHARP
     * @return an int representing the pitch
     */
    static public int encode(int octave, NoteNames letter, Accidental accidental) {
        // For example, C#4 = 400 + 0 + 4 = 404 and Db4 = 410 - 4 = 406, so enharmonic spellings
        // get different values.
        int baseValue = letter.step();
        int value = (octave * 100) + (baseValue * 10);

        switch (accidental) {
            case SHARP:
            case DOUBLE_SHARP:
                value += (accidental == SHARP) ? 4 : 8;
                break;
            case FLAT:
            case DOUBLE_FLAT:
                value -= (baseValue > 0) ? ((accidental == FLAT) ? 4 : 8) : (((accidental == FLAT) ? 4 : 8) + 30);
                break;
            default:
                // Nothing
        }

        return value;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof Note)) {
            return false;
        }

        Note note = (Note) other;
        return octave == note.octave && letter == note.letter && accidental == note.accidental;
    }

    @Override
    public int hashCode() {
        // Notes equal by octave, letter and accidental share a semitone index, so this agrees with
        // equals. Enharmonic spellings collide here without being equal.
        return semitoneIndex();
    }

    /**
     * Returns true if the other object is a note with the same semitone index as this note.
     *
     * @param other the note to compare with
     * @return true if both notes have the same semitone index
     */
    public boolean isEnharmonic(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof Note)) {
            return false;
        }

        return (semitoneIndex() == ((Note) other).semitoneIndex());
    }

    /**
     * SHARP, FLAT and NATURAL are respelled on the same letter. DOUBLE_SHARP and DOUBLE_FLAT fall
     * through to a one-semitone transpose. create still applies, so C4 lowers to B3 and F lowers
     * to E.
     */
    public Note lower() {
        switch (accidental) {
            case SHARP:
                return create(octave, letter, NATURAL);
            case FLAT:
                return create(octave, letter, DOUBLE_FLAT);
            case NATURAL:
                return create(octave, letter, FLAT);
        }

        return transpose(FLAT.semitones());
    }

    int semitoneIndex() {
        // C1 is 0 and each octave adds 12, so A4 is 9 + 3 * 12 = 45.
        int value = NATURAL_SEMITONES[letter.step()] + (octave - 1) * 12;

        switch (accidental) {
            case SHARP:
                ++value;
                break;
            case FLAT:
                --value;
                break;
            case DOUBLE_SHARP:
                value += 2;
                break;
            case DOUBLE_FLAT:
                value -= 2;
                break;
            default:
                // Nothing
        }

        return value;
    }

    /**
     * Returns {@code true} if this note is accidentated
     *
     * @return {@code true} if the note has accidental mark
     */
    public boolean hasAccidental() {
        return (accidental != NATURAL);
    }

    public Note markForced() {
        return forced ? this : forced(octave, letter, accidental);
    }

    public Note raise() {
        switch (accidental) {
            case FLAT:
                return create(octave, letter, NATURAL);
            case DOUBLE_FLAT:
                return create(octave, letter, FLAT);
            case NATURAL:
                return create(octave, letter, SHARP);
        }

        return transpose(SHARP.semitones());
    }

    /**
     * Zero returns this unchanged, forced flag included. Any other amount yields a new unforced
     * note spelled natural or sharp, never flat.
     */
    public Note transpose(int by) {
        if (by == 0) {
            return this;
        }

        int index = semitoneIndex();
        Accidental accidental = NATURAL;

        index += by;
        by = index % 12;
        // by now holds the semitone within the octave. For C4 + 1, 37 % 12 = 1, and steps 0 and 1
        // match, so the result is C#4.
        if (by > 0 && SEMITONE_TO_STEP[by - 1] == SEMITONE_TO_STEP[by]) {
            accidental = SHARP;
        }

        // Octave numbering starts at 1, hence the + 1: index 37 gives octave 37 / 12 + 1 = 4.
        return create((index / 12) + 1, NoteNames.fromStep(SEMITONE_TO_STEP[by]), accidental);
    }

    public Note applyAccidental(Accidental accidental) {
        // A natural note takes the accidental as its spelling. An altered note is transposed
        // instead and comes back natural or sharp.
        return (this.accidental == NATURAL) ? create(octave, letter, accidental) : transpose(accidental.semitones());
    }

    @Override
    public String toString() {
        return format(false);
    }

    /**
     * Shift the note up or down an octave amount by the specified octave offset. The octave offset can be a positive or negative number
     *
     * @param octaveOffset Integer value shift up or down.
     * @return shifted note
     */
    public Note shiftOctave(int octaveOffset) {
        return withOctave(this.octave + octaveOffset);
    }

    /**
     * Get the note attached  a new octave number.
     *
     * @param newOctave Integer value a octave must be > 0.
     * @return note
     */
    public Note withOctave(int newOctave) {
        // Octaves start at 1, so shiftOctave below that throws here.
        if (newOctave <= 0) {
            throw new IllegalArgumentException("Invalid octave index");
        }

        return create(newOctave, letter, accidental);
    }

    /**
     * Shift this note up or down by adding an accidental.
     *
     * @param newAccidental the accidental to add; NATURAL leaves the note unchanged
     * @return shifted note
     */
    public Note shiftByAccidental(Accidental newAccidental) {
        if (newAccidental == NATURAL) {
            return this;
        }

        // This is the sum of the current and the added accidental. Beyond +-2 the letter moves to
        // its neighbour, which absorbs 1 semitone across B-C and E-F and 2 elsewhere. For example,
        // Bb plus DOUBLE_FLAT is -3, which becomes A with -1, i.e. Ab.
        final int semitones = accidental.semitones();
        final int semOffset = semitones + newAccidental.semitones();
        final int offset;
        final NoteNames noteName;
        final int octave;

        if (semOffset < -2) {
            switch (letter) {
                case C:
                    octave = this.octave - 1;
                    noteName = B;
                    offset = semOffset + 1;
                    break;
                case F:
                    octave = this.octave;
                    noteName = E;
                    offset = semOffset + 1;
                    break;
                default:
                    octave = this.octave;
                    noteName = NoteNames.fromStep(letter.step() - 1);
                    offset = semOffset + 2;
                    break;
            }

            // Still beyond a double accidental after moving one letter, e.g. Cbb shifted by
            // DOUBLE_FLAT: -4 becomes -3 on B.
            if (offset < -2) {
                throw new IllegalStateException("Half step offset "
                        + "is out of range: " + toString()
                        + " shifted by \"" + newAccidental.toString() + "\"");
            }
        } else if (semOffset > 2) {
            switch (letter) {
                case B:
                    octave = this.octave + 1;
                    noteName = NoteNames.C;
                    offset = semOffset - 1;
                    break;
                case E:
                    octave = this.octave;
                    noteName = NoteNames.F;
                    offset = semOffset - 1;
                    break;
                default:
                    octave = this.octave;
                    noteName = NoteNames.fromStep(letter.step() + 1);
                    offset = semOffset - 2;
                    break;
            }

            if (offset > 2) {
                throw new IllegalStateException("Half step offset "
                        + "is out of range: " + toString()
                        + " shifted by \"" + newAccidental.toString() + "\"");
            }
        } else {
            octave = this.octave;
            noteName = letter;
            offset = semOffset;
        }
        // Uses raw, not create, so a result such as E# or Cb keeps its spelling.
        return Note.raw(octave, noteName, Accidental.fromOffset(offset));
    }

    /**
     * Create a new Note object with standard tones rendered
     *
     * @return the rearranged Note object or this Note object
     */
    public Note respell() {
        // Double accidentals and Cb, Fb, E#, B# are rewritten by transposing the natural letter,
        // which gives a natural or sharp spelling; Ebb4 becomes D4 and Cb4 becomes B3. The new
        // note is not forced, even if this one was.
        Accidental accidental = this.accidental;

        if (accidental == Accidental.DOUBLE_FLAT || accidental == DOUBLE_SHARP) {
            return withLetter(octave, letter).transpose(this.accidental.semitones());
        }

        if (accidental == FLAT && (letter == NoteNames.C || letter == F)) {
            return withLetter(octave, letter).transpose(this.accidental.semitones());
        }

        if (accidental == SHARP && (letter == E || letter == B)) {
            return withLetter(octave, letter).transpose(this.accidental.semitones());
        }

        return this;
    }

    /**
     * Returns the encoded int value of this note, see {@link #encode(int, NoteNames, Accidental)}.
     */
    public int toIndex() {
        return encode(octave, letter, accidental);
    }

    public static Note withLetter(int octave, NoteNames letter) {
        return create(octave, letter, NATURAL);
    }
}
