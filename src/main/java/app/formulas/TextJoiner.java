/*
 * Builds a chord label by prefixing each comma-separated suffix with the root symbol and adding
 * "/bass" when a bass note is given: suffixes "m,m7" with symbols R and B give "Rm/B, Rm7/B". The
 * result is a shared static buffer that the next call overwrites.
 */
package app.formulas;

import music.theory.Note;
import music.theory.ScaleLibrary;

/**
 * Implements utility for building chord labels.
 */
public class TextJoiner {
    private static final StringBuilder buffer = new StringBuilder(256);

    public static CharSequence joinLabels(Note root, String suffixes, Note bassNote) {
        buffer.setLength(0);
        final String rootName = ScaleLibrary.INSTANCE.symbol(root);
        final String bassName = bassNote != null ? "/" + ScaleLibrary.INSTANCE.symbol(bassNote) : null;
        for (String suffix : suffixes.split("[,]")) {
            if (buffer.length() > 0) {
                buffer.append(", ");
            }
            buffer.append(rootName).append(suffix);
            if (bassName != null) {
                buffer.append(bassName);
            }
        }
        return buffer;
    }

}
