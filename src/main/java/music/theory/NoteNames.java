/*
 * Letter names whose ordinal is their step, so reordering the constants changes every step;
 * fromStep throws ArrayIndexOutOfBoundsException outside 0 to 6.
 */
package music.theory;

/**
 * Enumerates the note letters, declared in step order from C = 0 to B = 6.
 */
public enum NoteNames {
    C, D, E, F, G, A, B;

    /**
     * Returns the letter for a step from 0 (C) to 6 (B).
     */
    public static NoteNames fromStep(int step) {
        return values()[step];
    }

    public int step() {
        return ordinal();
    }
}
