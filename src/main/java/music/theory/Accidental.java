package music.theory;

/**
 * Enumerates the accidental symbols.
 */
public enum Accidental {
    /**
     * Declared from lowest to highest, so ordinal() minus 2 equals semitones().
     */
    DOUBLE_FLAT, FLAT, NATURAL, SHARP, DOUBLE_SHARP;

    /**
     * Anything outside -2..2 maps to NATURAL, just as 0 does, so callers must range-check first.
     */
    static public Accidental fromOffset(int value) {
        switch (value) {
            case -2:
                return DOUBLE_FLAT;
            case -1:
                return FLAT;
            case 1:
                return SHARP;
            case 2:
                return DOUBLE_SHARP;
            default:
                return NATURAL;
        }
    }

    /**
     * Number of semitones. If the accidental is SHARP then the result is
     * 1, DOUBLE_SHARP 2, FLAT -1 and DOUBLE FLAT -2. The result is 0 for
     * NATURAL.
     *
     * @return the semitone offset, from -2 to 2
     */
    public int semitones() {
        switch (this) {
            case SHARP:
                return 1;
            case FLAT:
                return -1;
            case DOUBLE_SHARP:
                return 2;
            case DOUBLE_FLAT:
                return -2;
            default:
                return 0;
        }
    }

    /**
     * NATURAL prints as an empty string, so a formatted name shows only the letter.
     */
    @Override
    public String toString() {
        switch (this) {
            case SHARP:
                return "#";
            case FLAT:
                return "b";
            case DOUBLE_FLAT:
                return "bb";
            case DOUBLE_SHARP:
                return "x";
            default:
                return "";
        }
    }
}
