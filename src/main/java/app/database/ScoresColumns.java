/*
 * Column names read from the scores table by findById and the sync.
 */
package app.database;

public abstract class ScoresColumns {
  public static final String[] columns = {"_id", "zeitstempel", "telnummer", "telnummer_norm", "name", "is_contact", "score", "location", "country", "comments", "address", "calltype", "callertype"};

}
