/*
 * Gives the id offset per mode: mode 0 adds 28 (raw 1 becomes 29), mode 2 adds 16, and every other
 * mode adds 0.
 */
package app.formulas;

/**
 * Id offsets of the imported items of each mode: scales take ids 1 to 16, intervals 17 to 28 and
 * chords 29 up, all below the user items' 10000.
 */
public final class ModeOffsets {

    public static int offset(int mode) {
        switch (mode) {
            case 0:
                return 28;
            case 2:
                return 16;
            default:
                return 0;
        }
    }
}
