/*
 * Tests two things on Robolectric's application context: how FormulaDbHelper upgrades an old
 * database, and how FormulaDatabase imports tab-separated tables. oldDatabase builds an old schema
 * from scratch with a chosen version, and star seeds it with stars. upgradedStars then opens the
 * helper, which must bring the file to version 25, drop hist, chords and search_en, and report the
 * stars that remain. The import tests feed in-memory tables, one per mode in the order chords,
 * scales, intervals, and read the item names back with an empty search.
 */
package app.formulas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import com.torrador.mpa.SearchTest;

import music.theory.Note;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FormulaUpkeepTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /** Writes a database of an older version: raw item ids in the stars, tables of older versions. */
    public static SQLiteDatabase oldDatabase(Context context, int version) {
        // Deleting first makes every call start from an empty file, so repeated calls in one test
        // do not mix data.
        context.deleteDatabase("formulas");
        File file = context.getDatabasePath("formulas");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE starred (_id INTEGER PRIMARY KEY, mode INTEGER, root INTEGER, ext INTEGER, ordn INTEGER);");
        // The unique (mode, root, ext) index lets a star exist only once per item and root.
        db.execSQL("CREATE UNIQUE INDEX starred_i1 ON starred (mode, root, ext);");
        db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY, mode INTEGER, ordn INTEGER, name TEXT, symbol TEXT, formula TEXT);");
        db.execSQL("CREATE TABLE chords (_id INTEGER PRIMARY KEY, name TEXT);");
        db.execSQL("CREATE TABLE search_en (_id INTEGER PRIMARY KEY, trm TEXT);");
        db.execSQL("CREATE TABLE hist (_id INTEGER PRIMARY KEY, mode INTEGER, root INTEGER, ext INTEGER);");
        // The stored user version is what makes the helper treat the file as old and run its
        // upgrade.
        db.setVersion(version);
        return db;
    }

    public static void star(SQLiteDatabase db, int mode, int root, long ext) {
        db.execSQL("INSERT INTO starred (mode, root, ext, ordn) VALUES (?, ?, ?, 0);",
                new Object[]{mode, root, ext});
    }

    /** The stars after opening the helper, as "mode root ext". */
    private List<String> upgradedStars() {
        SQLiteDatabase db = new FormulaDbHelper(context).getWritableDatabase();
        assertEquals(25, db.getVersion());
        List<String> stars = new ArrayList<>();
        // Ordering by mode, then ext, keeps the expected list stable.
        Cursor c = db.rawQuery("SELECT mode, root, ext FROM starred ORDER BY mode, ext", null);
        while (c.moveToNext()) {
            stars.add(c.getInt(0) + " " + c.getInt(1) + " " + c.getLong(2));
        }
        c.close();
        Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE name IN ('hist', 'chords', 'search_en')", null);
        // None of these old tables may survive the upgrade.
        assertEquals(0, tables.getCount());
        tables.close();
        db.close();
        return stars;
    }

    @Test
    public void upgradeRemapsOldRootsAndOffsetsStarIdsByVersion() {
        int c3 = Note.noteC(3).toIndex(), g3 = Note.noteG(3).toIndex(), a3 = Note.noteA(3).toIndex();
        for (int version : new int[]{9, 16}) {
            SQLiteDatabase db = oldDatabase(context, version);
            // In versions 9 and 16, roots run 0 to 11 and ids are raw per mode: (0, 7, 1) must
            // come back as mode 0, G3, id 1 + 28 = 29, (1, 0, 2) as mode 1, C3, id 2 + 0 = 2, and
            // (2, 9, 2) as mode 2, A3, id 2 + 16 = 18.
            star(db, 0, 7, 1);
            star(db, 1, 0, 2);
            star(db, 2, 9, 2);
            // A star on id 10001 does not survive the upgrade.
            star(db, 0, 0, 10001);
            db.close();
            assertEquals("version " + version,
                    Arrays.asList("0 " + g3 + " 29", "1 " + c3 + " 2", "2 " + a3 + " 18"), upgradedStars());
        }

        SQLiteDatabase db = oldDatabase(context, 20);
        // From version 20, roots are stored as note indices already; of these two stars, only the
        // one on 167 remains.
        star(db, 1, c3, 167);
        star(db, 1, c3, 168);
        db.close();
        assertEquals(Arrays.asList("1 " + c3 + " 167"), upgradedStars());

        db = oldDatabase(context, 24);
        // At version 24, a star already on the offset id passes through unchanged.
        star(db, 0, g3, 29);
        db.close();
        assertEquals(Arrays.asList("0 " + g3 + " 29"), upgradedStars());
    }

    /** Imports one table per mode (chords, scales, intervals) and returns the result. */
    private static boolean importTables(FormulaDatabase db, String... tables) {
        // The lambda receives the mode and returns a fresh stream over that mode's table text.
        return db.importFromStreams(mode -> new ByteArrayInputStream(tables[mode].getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Language columns come before _formula and _symbol; the third row has four cells against five
     * headers.
     */
    private static final String CHORDS = "_id\ten\tpt\t_formula\t_symbol\n"
            + "1\tMajor\tMaior\t1 3 5\tM\n2\tMinor\t\t1 b3 5\tm\n3\tShort\tCurto\t1 5\n";
    private static final String SCALES = "_id\tit\t_formula\n1\tMaggiore\t1 2 3 4 5 6 7\n";
    private static final String INTERVALS = "_id\tfr\ten\t_formula\t_symbol\n1\tQuinte\tFifth\t1 5\tP5\n";

    /** The names of a mode's items, in list order. */
    private static List<String> names(FormulaDatabase db, int mode) {
        return SearchTest.names(db.search(mode, ""));
    }

    @Test
    public void importTakesTheDeviceLanguageColumnOrTheFirst() {
        Locale.setDefault(new Locale("pt"));
        FormulaDatabase db = new FormulaDatabase(context);
        assertTrue(importTables(db, CHORDS, SCALES, INTERVALS));
        assertTrue(db.isLocalized());
        // An empty cell takes the first column; a row with a cell missing is skipped.
        assertEquals(Arrays.asList("Maior", "Minor"), names(db, 0));
        assertEquals(Arrays.asList("Maggiore"), names(db, 1));
        db.close();

        Locale.setDefault(Locale.GERMAN);
        db = new FormulaDatabase(context);
        // Checked on a fresh instance before importing, under a locale that no table has a column
        // for.
        assertFalse(db.isLocalized());
        assertTrue(importTables(db, CHORDS, SCALES, INTERVALS));
        assertEquals(Arrays.asList("Major", "Minor"), names(db, 0));
        // With no de column, the intervals give the en cell Fifth, although fr is the first
        // column.
        assertEquals(Arrays.asList("Fifth"), names(db, 2));
        db.close();
    }

    @Test
    public void malformedHeaderIsRejectedAndTheOldDataKept() {
        FormulaDatabase db = new FormulaDatabase(context);
        assertTrue(importTables(db, CHORDS, SCALES, INTERVALS));
        String changed = CHORDS.replace("Major", "Changed");
        // Three bad interval tables: an empty one, one whose header lacks _formula, and one whose
        // header lacks a language column.
        for (String bad : new String[]{"", "_id\ten\n1\tFifth\n", "_id\t_formula\t_symbol\n1\t1 5\tP5\n"}) {
            assertFalse(importTables(db, changed, SCALES, bad));
            // The chords still read Major, not Changed: a failure in any table keeps the old data
            // of every mode.
            assertEquals(Arrays.asList("Major", "Minor"), names(db, 0));
            assertEquals(Arrays.asList("Fifth"), names(db, 2));
        }
        db.close();
    }
}
