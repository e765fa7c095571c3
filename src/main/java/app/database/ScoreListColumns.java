/*
 * Column names that findByNumber reads from the scorelist table.
 */
package app.database;

public abstract class ScoreListColumns {
    public static final String[] columns = {"_id", "telnummer", "telnummer_norm", "name", "is_contact", "score",
            "location", "country", "comments", "address", "local_entry", "callertype"};

}
