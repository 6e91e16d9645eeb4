package music.theory;

// String array resource ids for the note names and symbols
public final class NotationResources {
    public static final int NOTE_NAMES_RES = 2130903041;
    public static final int ENG_NOTATION_RES = 2130903042;
    public static final int WESTERN_NOTATION_RES = 2130903043;
}
