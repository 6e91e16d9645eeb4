/*
 * Formats column arrays as SQL text; an empty array gives an empty string.
 */
package app.formulas;

/**
 * Builds SQL column lists.
 */
public final class SqlColumns {

    /**
     * Joins the columns with commas; {"_id", "name"} gives "_id, name".
     */
    public static String toSql(String[] columns) {
        return String.join(", ", columns);
    }
}
