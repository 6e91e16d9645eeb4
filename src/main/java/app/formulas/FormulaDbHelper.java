/*
 * Opens the "formulas" SQLite database at schema version 25 and creates its configuration, items,
 * starred and search tables and indexes. onCreate and onUpgrade both set the created flag, which
 * FormulaDatabase reads after getWritableDatabase and exposes as isNewDatabase. Upgrades drop
 * obsolete tables, remap stored root and ext values for older versions, and end by calling
 * onCreate, whose IF NOT EXISTS statements add what is missing and leave existing tables alone.
 */
package app.formulas;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import music.theory.Note;

/**
 * Database provider for the application.
 */
public class FormulaDbHelper extends SQLiteOpenHelper {

    /**
     * The first entry is the fallback used by normalizeLanguage.
     */
    private static final List<String> LANGUAGES = Collections.unmodifiableList(Arrays.asList("en", "it", "pt", "es", "fr"));

    static String normalizeLanguage(String language) {
        // indexOf returns -1 for an unknown code and max raises it to 0, so "de" gives "en" while
        // "IT" gives "it".
        return LANGUAGES.get(Math.max(LANGUAGES.indexOf(language.toLowerCase()), 0));
    }

    /**
     * Set by the callbacks that getWritableDatabase runs, so it is only meaningful after that
     * call.
     */
    private boolean created;

    FormulaDbHelper(Context ctx) {
        super(ctx, "formulas", null, 25);
    }

    boolean isCreated() {
        return created;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        created = true;

        // Create the `configuration` table to store database metadata.
        db.execSQL("CREATE TABLE IF NOT EXISTS configuration (key TEXT PRIMARY KEY, value TEXT);");

        // Create the `items` table: this holds the information for all the music mode items.
        db.execSQL("CREATE TABLE IF NOT EXISTS items (_id INTEGER PRIMARY KEY, mode INTEGER, ordn INTEGER, name TEXT, symbol TEXT, formula TEXT);");
        db.execSQL("CREATE INDEX IF NOT EXISTS items_i1 ON items (mode, formula);");

        // Create the `starred` table: this holds favorite items.
        db.execSQL("CREATE TABLE IF NOT EXISTS starred (_id INTEGER PRIMARY KEY, mode INTEGER, root INTEGER, ext INTEGER, ordn INTEGER);");
        // Rejects a second star for the same mode, root and ext.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS starred_i1 ON starred (mode, root, ext);");

        // Create the `search` table: this accelerates queries on user input.
        db.execSQL("CREATE TABLE IF NOT EXISTS search (_id INTEGER PRIMARY KEY, mode INTEGER, trm TEXT, ext INTEGER);");
        db.execSQL("CREATE INDEX IF NOT EXISTS search_i1 ON search (mode, trm);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade also counts as new, so the caller reimports default data into the updated
        // schema.
        created = true;

        // Drop older tables.
        db.execSQL("DROP TABLE IF EXISTS chords;");
        db.execSQL("DROP TABLE IF EXISTS scales;");
        db.execSQL("DROP TABLE IF EXISTS intervals;");
        for (String lang : LANGUAGES) {
            db.execSQL("DROP TABLE IF EXISTS search_" + lang + ";");
        }
        // Update from C=0 representation.
        if (oldVersion < 17) {
            final List<Integer> fixes = new ArrayList<Integer>(12);
            fixes.add(Note.noteC(3).toIndex());
            fixes.add(Note.noteC(3).raise().toIndex());
            fixes.add(Note.noteD(3).toIndex());
            fixes.add(Note.noteD(3).raise().toIndex());
            fixes.add(Note.noteE(3).toIndex());
            fixes.add(Note.noteF(3).toIndex());
            fixes.add(Note.noteF(3).raise().toIndex());
            fixes.add(Note.noteG(3).toIndex());
            fixes.add(Note.noteG(3).raise().toIndex());
            fixes.add(Note.noteA(3).toIndex());
            fixes.add(Note.noteA(3).raise().toIndex());
            fixes.add(Note.noteB(3).toIndex());
            db.beginTransaction();
            try {
                for (int i = 0; i < fixes.size(); i++) {
                    // %%s survives this first format as %s, so the second format fills in the
                    // table name: i 0 gives "UPDATE hist SET root = <C3 index> WHERE root = 0;".
                    final String update = String.format(Locale.US, "UPDATE %%s SET %s = %d WHERE %s = %d;",
                            "root", fixes.get(i), "root", i);
                    db.execSQL(String.format(Locale.US, update, "hist"));
                    db.execSQL(String.format(Locale.US, update, "starred"));
                }
                db.setTransactionSuccessful();
            } catch (SQLException e) {
            } finally {
                db.endTransaction();
            }
        }
        // hist is dropped only after the remap above has updated it.
        if (oldVersion < 10) {
            db.execSQL("DROP TABLE IF EXISTS hist;");
        }
        if (oldVersion == 20) {
            db.delete("starred", "mode = 1 AND ext > 167", null);
        }

        // Below version 24, stars of user items are dropped, and the ext of each remaining star is
        // shifted by its mode's ModeOffsets offset, the same offset importData adds to item ids.
        if (oldVersion < 24) {
            // Remove user items from starred.
            db.delete("starred", "ext >= 10000", null);
            // Migrate existing items into new scheme.
            db.execSQL("ALTER TABLE starred RENAME TO starred_bak;");
            db.execSQL("CREATE TABLE starred (_id INTEGER PRIMARY KEY, mode INTEGER, root INTEGER, ext INTEGER, ordn INTEGER);");
            for (int mode : new int[]{0, 1, 2}) {
                db.execSQL("INSERT INTO starred (mode, root, ext, ordn) SELECT mode, root, ext + " + ModeOffsets.offset(mode) + ", ordn FROM starred_bak WHERE mode = " + mode + ";");
            }
            db.execSQL("DROP TABLE IF EXISTS starred_bak;");
        }

        if (oldVersion < 25) {
            db.execSQL("DROP TABLE IF EXISTS hist;");
        }

        // Adds any missing tables and indexes; existing tables are kept by IF NOT EXISTS.
        onCreate(db);
    }
}
