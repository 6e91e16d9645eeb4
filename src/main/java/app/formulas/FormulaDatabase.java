/*
 * Keeps a SQLite store of named formulas grouped by an integer mode, loads the built-in rows from
 * tab-separated streams, and lets the user add, edit, delete and star items. The constructor opens
 * the database through FormulaDbHelper and fixes the language. importFromStreams records that
 * language as the localization that isLocalized later compares against. Each insert or update of
 * an item also rebuilds that item's rows in the search table, keyed by the item _id as ext, and
 * search() joins those rows back to items. Ids and order values of 10000 and above mark user
 * items, which a re-import leaves in place.
 */
package app.formulas;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.Normalizer;
import java.util.Locale;

/**
 * Database management class.
 */
public class FormulaDatabase {

    /**
     * Row projections: getName and getFormula read indexes 1 and 2, and getSymbol reads index 3
     * only when a row came from the wider array.
     */
    private static final String[] COLUMNS = {"_id", "name", "formula"};
    private static final String[] COLUMNS_WITH_SYMBOL = {"_id", "name", "formula", "symbol"};
    /**
     * SQL column lists built once from the arrays above for the raw query in search();
     * selectColumnsForMode keeps them paired by mode with projectionForMode.
     */
    private static final String COLUMNS_SQL = SqlColumns.toSql(COLUMNS);
    private static final String COLUMNS_WITH_SYMBOL_SQL = SqlColumns.toSql(COLUMNS_WITH_SYMBOL);
    /**
     * Aggregate over every item, regardless of mode, that insertItem uses to place a new user item
     * after all others.
     */
    private static final String[] MAX_ORDER_COLUMN = {"MAX(ordn)"};

    public static String getName(String[] item) {
        return item[1];
    }

    public static String getFormula(String[] item) {
        return item[2];
    }

    public static String getSymbol(String[] item) {
        // Mode 1 rows use the three-column projection, so a length under four means there is no
        // symbol column and gives null instead of an index error.
        return item.length < 4 ? null : item[3];
    }

    /**
     * importData deletes only ids below this bound, and updateItem refuses them, so built-in rows
     * survive imports and cannot be edited.
     */
    public static boolean isUserItem(long ext) {
        return ext >= 10000L;
    }

    /**
     * Stream source interface. see {@link FormulaDatabase#importFromStreams(StreamSource)}.
     */
    public interface StreamSource {
        /**
         * Called for modes 0, 1 and 2 in turn inside the import transaction; importFromStreams
         * closes each returned stream after reading it.
         */
        InputStream openStream(int mode);
    }

    /**
     * One of FormulaDbHelper's supported codes. The locale built from it lowercases both stored
     * and searched terms, so the two normalize alike.
     */
    private String language;
    private Locale locale;
    private SQLiteDatabase db;
    /**
     * True when the helper created or upgraded the schema during this open, which callers read as
     * the sign that default data must be imported.
     */
    private boolean created;

    public FormulaDatabase(Context context) {
        try {
            // Try to obtain the SQLiteDatabase instance from the helper.
            final FormulaDbHelper helper = new FormulaDbHelper(context);
            // An open failure leaves db null. Methods that check for null then return false or
            // null; the others need a successful open.
            db = helper.getWritableDatabase();
            created = helper.isCreated();
        } catch (SQLiteException e) {
            // Report open failure if that's the case.
            db = null;
        }

        // Establish current language.
        language = FormulaDbHelper.normalizeLanguage(Locale.getDefault().getLanguage());
        locale = new Locale(language);
    }

    public boolean isNewDatabase() {
        return created;
    }

    public boolean importFromStreams(StreamSource streamSource) {
        if (db == null) {
            return false;
        }

        boolean success;
        // The whole import is atomic.
        db.beginTransaction();
        try {
            // Import data for each mode.
            for (int mode : new int[]{0, 1, 2}) {
                // try-with-resources closes each stream even when importData throws partway
                // through.
                try (InputStream input = streamSource.openStream(mode)) {
                    importData(input, mode);
                }
            }
            // Set the localization property.
            final ContentValues keyValue = new ContentValues();
            keyValue.put("key", "localization");
            keyValue.put("value", language);
            // key is the table's primary key, so replace keeps a single localization row instead
            // of adding one per import.
            db.replace("configuration", null, keyValue);
            // Reached only when every mode imported without an IOException; otherwise
            // endTransaction rolls back all deletions and inserts of all three modes.
            db.setTransactionSuccessful();
            // Success.
            success = true;
        } catch (IOException e) {
            // Failure.
            success = false;
        } finally {
            // The transaction must be ended before the VACUUM that follows, because SQLite cannot
            // vacuum inside an open transaction.
            db.endTransaction();
        }
        // Optimize database.
        db.execSQL("VACUUM;");
        return success;
    }

    public void close() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    public boolean isLocalized() {
        if (db == null) {
            return false;
        }

        // Check the current database system language against the specified localization.
        final Cursor cursor = db.query("configuration", new String[]{"value"}, "key = \"localization\"",
                null, null, null, null, null);
        String loc = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                loc = cursor.getString(0);
            }
            cursor.close();
        }
        // A missing configuration row leaves loc null, which never equals the non-null language,
        // so a database that was never imported reads as not localized.
        return language.equals(loc);
    }

    /**
     * Only mode 1 has alternative names. For item ext it collects the names of the other mode-1
     * items with the same formula, joined by "; " (matches A and B give "A; B"), or returns null
     * when there are none.
     */
    public String getAlternativeNames(int mode, long ext) {
        if (mode != 1) {
            return null;
        }
        // Find names with same formula.
        final String query = "SELECT name FROM items" +
                " WHERE mode = " + mode +
                " AND formula = (SELECT formula FROM items WHERE _id = " + ext + ")" +
                " AND _id != " + ext;
        final Cursor cursor = db.rawQuery(query, null);

        String ret = null;
        if (cursor.getCount() > 0) {
            final StringBuilder sb = new StringBuilder(128);
            while (cursor.moveToNext()) {
                if (sb.length() > 0) {
                    sb.append("; ");
                }
                sb.append(cursor.getString(0));
            }
            ret = sb.toString();
        }
        cursor.close();
        return ret;
    }

    /**
     * Joins each starred row to its item through ext and exposes the starred row's own _id,
     * highest first. Any query error gives null instead of an exception.
     */
    public Cursor getStarredCursor(int mode) {
        final String query = "SELECT starred._id AS _id, name, root, ext, formula" +
                " FROM starred JOIN items ON items._id = ext" +
                " WHERE starred.mode = " + mode +
                " ORDER BY _id DESC";
        Cursor ret = null;
        try {
            ret = db.rawQuery(query, null);
        } catch (Exception e) {
        }
        return ret;
    }

    public long getFirstId(int mode) {
        long ret = -1L;
        // There is no ORDER BY, so SQLite chooses which row of the mode is returned; an empty mode
        // gives -1.
        final Cursor cursor = db.query("items", new String[]{"_id"}, "mode = " + mode, null, null, null, null, "1");
        if (cursor.moveToNext()) {
            ret = cursor.getLong(0);
        }
        cursor.close();
        return ret;
    }

    /**
     * The pattern is normalized the same way stored terms are. A pattern that normalizes to empty
     * lists the whole mode instead.
     */
    public Cursor search(int mode, String namePattern) {
        if (db == null) {
            return null;
        }
        // Build the query.
        namePattern = normalizeSearchTerm(namePattern, locale);
        if (namePattern == null || namePattern.length() == 0) {
            // Just list items.
            return queryItems(mode);
        }
        final String cols = selectColumnsForMode(mode);
        final String query = "SELECT items." + cols +
                " FROM items" +
                " JOIN search ON items._id = ext" +
                " WHERE search.mode = " + mode +
                " AND trm" +
                (namePattern.indexOf(' ') >= 0 ? " LIKE \"*" + namePattern + "%%\"" : " LIKE \"" + namePattern + "%%\" GROUP BY items._id;");

        return db.rawQuery(query, null);
    }

    private Cursor queryItems(int mode) {
        if (db == null) {
            return null;
        }
        return db.query("items", projectionForMode(mode), "mode = " + mode, null, null, null,
                // Sort user items first, and default items after.
                "ordn < 10000, ordn, _id");
    }

    /**
     * With ext -1 it returns the first row of the mode; otherwise it returns the row with that _id
     * whatever its mode, while the columns still follow the mode argument. Returns null when no
     * row matches.
     */
    @Deprecated
    public String[] getItemRow(int mode, long ext) {
        if (db == null) {
            return null;
        }

        // Fetch name and formulas for the item with the specified identifier.
        final Cursor cursor = db.query("items", projectionForMode(mode),
                ext != -1L ? "_id = " + ext : "mode = " + mode, null, null, null, null, "1");
        if (cursor != null && cursor.moveToFirst()) {
            final int ncols = cursor.getColumnCount();
            final String[] ret = new String[ncols];
            for (int i = 0; i < ncols; i++) {
                ret[i] = cursor.getString(i);
            }
            cursor.close();
            return ret;
        }
        if (cursor != null) cursor.close();
        return null;
    }

    public boolean isStarred(int root, long ext) {
        boolean starred = false;
        // A negative root or ext reads as not starred without querying, and query errors do too.
        if (root >= 0 && ext >= 0) {
            try {
                // Matches on root and ext only, not mode, the same way setStarred removes stars.
                final Cursor cursor = db.query("starred", new String[]{"COUNT(*)"}, "root = " + root + " AND ext = " + ext, null, null, null, null);
                if (cursor != null) {
                    starred = cursor.moveToFirst() && cursor.getLong(0) > 0;
                    cursor.close();
                }
            } catch (Exception e) {
            }
        }
        return starred;
    }

    public long addItem(int mode, String name, String formula, String symbol) {
        // An id of -1 makes insertItem compute a user order value, take the _id from
        // System.nanoTime() and run its own transaction. Returns the new row id, or -1.
        return insertItem(true, mode, -1L, 0, name, formula, symbol);
    }

    /**
     * Joins a caller's open transaction, or else opens its own. In its own transaction, the commit
     * needs exactly one updated row and at least one inserted search term.
     */
    public boolean updateItem(int mode, long id, String name, String formula, String symbol) {
        if (!isUserItem(id)) {
            return false;
        }

        boolean tx = false;
        if (!db.inTransaction()) {
            db.beginTransaction();
            tx = true;
        }
        boolean success = false;
        try {
            final ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("formula", formula);

            // Mode 1 items carry no symbol. A null symbol leaves the stored one unchanged rather
            // than clearing it.
            if (mode != 1 && null != symbol)
                values.put("symbol", symbol);

            success = db.update("items", values, "_id = " + id, null) == 1;

            // Inside an outer transaction the success flag is not set here; the owner of the outer
            // transaction decides whether to commit.
            if (success && insertSearchTerms(mode, id, name) > 0 && tx) {
                db.setTransactionSuccessful();
            }
        } finally {
            if (tx) {
                db.endTransaction();
            }
        }
        return success;
    }

    /**
     * Starring inserts a row and then sets its ordn to the new row id, so later stars order after
     * earlier ones. The unique index on mode, root and ext makes a repeat star fail the insert and
     * return false. Unstarring deletes by root and ext across all modes.
     */
    public boolean setStarred(int mode, int root, long ext, boolean star) {
        boolean success = false;
        if (star) {
            final ContentValues values = new ContentValues();
            values.put("mode", mode);
            values.put("root", root);
            values.put("ext", ext);
            final long id = db.insert("starred", null, values);
            if (id >= 0) {
                values.clear();
                values.put("ordn", id);
                success = db.update("starred", values, "_id = " + id, null) > 0;
            }
        } else {
            success = db.delete("starred", "root = " + root + " AND ext = " + ext, null) > 0;
        }
        return success;
    }

    public boolean deleteItem(int mode, long ext) {
        // Matches both id and mode, so an id given with the wrong mode deletes nothing and returns
        // false. Only after a row is gone are its search terms and star references removed.
        final int affectedRows = db.delete("items", "_id = " + ext + " AND mode = " + mode, null);
        if (affectedRows == 0) {
            return false;
        }
        // Delete search terms.
        deleteSearchTerms(ext);
        // Delete star references.
        db.delete("starred", "ext = " + ext, null);
        return true;
    }

    /**
     * Runs inside importFromStreams' transaction and removes only the built-in rows of the mode,
     * so user items survive a re-import. A header column whose name has no leading "_" is a
     * language column. "_formula", "_symbol" and "_id" mark the data columns.
     */
    private void importData(InputStream input, int mode) throws IOException {
        // Start clean.
        db.delete("items", "mode = " + mode + " AND _id < 10000", null);
        db.delete("search", "mode = " + mode + " AND ext < 10000", null);

        // Read first row.
        final BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        final String header = reader.readLine();
        if (header == null) {
            throw new IOException();
        }
        final String[] languages = header.split("\t");
        // Fewer than three columns cannot hold an id, a formula and a name, so the stream is
        // rejected.
        if (languages.length < 3) {
            throw new IOException();
        }

        // Locate the appropriate column for the current language.
        int nameColumn = -1, formulaColumn = -1, defaultColumn = -1, idColumn = -1, symbolColumn = -1;
        for (int i = 0; i < languages.length; i++) {
            final String language = languages[i];
            if (!language.startsWith("_")) {
                if (defaultColumn == -1) {
                    defaultColumn = i;
                }
                // nameColumn takes the first language column and moves to the one matching the
                // current language. The header "_id en it _formula" with language it gives
                // defaultColumn 1 and nameColumn 2.
                if (nameColumn == -1 || language.equalsIgnoreCase(this.language)) {
                    nameColumn = i;
                }
            } else if (language.equalsIgnoreCase("_formula")) {
                formulaColumn = i;
            } else if (language.equalsIgnoreCase("_symbol")) {
                symbolColumn = i;
            } else if (language.equalsIgnoreCase("_id")) {
                idColumn = i;
            }
        }

        if (nameColumn == -1) {
            throw new IOException("No language columns have been found");
        }

        int order = 0;
        // Import all subsequent rows.
        String line;
        while ((line = reader.readLine()) != null) {
            final String[] columns = line.split("\t");
            // String.split drops trailing empty fields, so a row ending in an empty cell also
            // counts short. Such rows, and any row whose field count differs from the header, are
            // logged and skipped, which keeps the column indexes valid.
            if (columns.length != languages.length) {
                Log.i("mpa", "Input data integrity check failed!");
                continue;
            }

            // The file's id is added to the offset ModeOffsets gives for this mode.
            final long id = Integer.valueOf(columns[idColumn]) + ModeOffsets.offset(mode);

            String symbol = null;
            if (symbolColumn >= 0) {
                symbol = columns[symbolColumn];
            }

            // An empty localized name falls back to the first language column. order rises once
            // per accepted row, keeping file order. tx is false because the caller owns the
            // transaction.
            insertItem(false, mode, id, order++, columns[nameColumn] != null && columns[nameColumn].length() != 0 ? columns[nameColumn] : columns[defaultColumn], columns[formulaColumn], symbol);
        }
    }

    /**
     * For a negative id, order becomes 10000 when the current maximum is below it, or else one
     * more than the maximum: a maximum of 57 gives 10000, and 10003 gives 10004.
     */
    private long insertItem(boolean tx, int mode, long id, int order, String name, String formula, String symbol) {
        // Place new user items after all existing ones.
        if (id < 0) {
            final Cursor cursor = db.query("items", MAX_ORDER_COLUMN, null, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    order = cursor.getInt(0);
                }
                cursor.close();
            }
            if (order < 10000) {
                order = 10000;
            } else {
                order++;
            }
        }
        // Perform the insertion.
        long rowId = -1;

        if (tx) {
            db.beginTransaction();
        }
        try {
            final ContentValues values = new ContentValues();
            // -1 marks a new user item, whose _id comes from System.nanoTime().
            values.put("_id", id == -1L ? System.nanoTime() : id);
            values.put("mode", mode);
            values.put("ordn", order);
            values.put("name", name);
            values.put("formula", formula);

            if (mode != 1 && null != symbol)
                values.put("symbol", symbol);

            rowId = db.insert("items", null, values);

            // The commit needs the row inserted and at least one search term written; otherwise
            // endTransaction rolls the insert back.
            if (rowId >= 0 && insertSearchTerms(mode, rowId, name) > 0 && tx) {
                db.setTransactionSuccessful();
            }
        } finally {
            if (tx) {
                db.endTransaction();
            }
        }
        return rowId;
    }

    private String[] projectionForMode(int mode) {
        return mode == 1 ? COLUMNS : COLUMNS_WITH_SYMBOL;
    }

    private String selectColumnsForMode(int mode) {
        return mode == 1 ? COLUMNS_SQL : COLUMNS_WITH_SYMBOL_SQL;
    }

    private void deleteSearchTerms(long ext) {
        db.delete("search", "ext = ?", new String[]{Long.toString(ext)});
    }

    /**
     * Replaces ext's search rows with one "*"-prefixed row for the whole normalized name plus one
     * row per word: "Major Seventh" yields "*major seventh", "major" and "seventh". Returns how
     * many inserts succeeded.
     */
    private long insertSearchTerms(int mode, long ext, String name) {
        // First, delete old search terms.
        deleteSearchTerms(ext);

        // Create a common builder for search terms.
        long termCount = 0;
        final ContentValues values = new ContentValues();
        values.put("mode", mode);
        values.put("ext", ext);

        // Add extended search.
        name = normalizeSearchTerm(name, locale);
        values.put("trm", "*" + name);
        termCount += db.insert("search", null, values) != -1 ? 1 : 0;

        // Add simple search terms with `OR` logic.
        final String[] terms = name.split("[\\s]+");
        for (String term : terms) {
            values.put("trm", term);
            termCount += db.insert("search", null, values) != -1 ? 1 : 0;
        }
        return termCount;
    }

    /**
     * Trims and lowercases with the locale. NFD splits accents into separate marks that the
     * non-ASCII filter strips. It then drops . , ; ( ) " * % and turns runs of whitespace, hyphens
     * and & into one space, so "Dó-Maior (7)" becomes "do maior 7". Removing * and % keeps a
     * pattern from containing the full-name marker or a LIKE wildcard. Null stays null, and blank
     * input becomes "".
     */
    private static String normalizeSearchTerm(String namePattern, Locale locale) {
        if (namePattern == null) {
            return null;
        }
        // Apply per search term formatting (locale case lowering and removal of accented characters).
        namePattern = namePattern.trim().toLowerCase(locale);
        if (namePattern.length() < 1) {
            return "";
        }
        // Normalize.                               Remove accent chars.                        Remove special chars.   Collapse whitespace.
        namePattern = Normalizer.normalize(namePattern, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "").replaceAll("[.,;()\"*%]+", "").replaceAll("[\\s\\-\\n\\t&]+", " ");
        return namePattern;
    }
}
