/*
 * Opens the SQLite file pelralor.db through one shared helper and defines two tables with the same
 * caller columns: scores adds zeitstempel and calltype, while scorelist adds a local_entry flag
 * defaulting to 0. Raising DATABASE_VERSION discards every row in both tables on the next open.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ScoreDatabase extends SQLiteOpenHelper
{
	/**
	 * Android compares this with the version stored in the file and calls onUpgrade when the
	 * stored one is lower.
	 */
	public static final int DATABASE_VERSION = 11;

	private static ScoreDatabase instance = null;

	private ScoreDatabase(Context pContext)
	{
		super(pContext, "pelralor.db", null, DATABASE_VERSION);
	}

	public static ScoreDatabase getInstance(Context pContext)
	{
		// Uses the application context so the cached helper does not keep the caller's Activity or
		// other short-lived context alive.
		if (instance == null) instance = new ScoreDatabase(pContext.getApplicationContext());
		return instance;
	}
	@Override
	public void onCreate(SQLiteDatabase pDB)
	{
		pDB.execSQL(	  "CREATE TABLE scores ("
		    		+ "_id   INTEGER PRIMARY KEY AUTOINCREMENT,"
		            + "zeitstempel INTEGER,"
		            + "telnummer TEXT NOT NULL,"
		            + "telnummer_norm TEXT,"
		            + "name TEXT,"
		            + "is_contact INTEGER,"
		            + "country TEXT,"
		            + "location TEXT,"
		            + "score INTEGER, comments INTEGER, address INTEGER, calltype INTEGER, callertype TEXT"
		            + " );"
		);
		pDB.execSQL(      "CREATE TABLE scorelist ("
		    		+ "_id   INTEGER PRIMARY KEY AUTOINCREMENT,"
		            + "telnummer TEXT NOT NULL,"
		            + "telnummer_norm TEXT,"
		            + "name TEXT,"
		            + "is_contact INTEGER,"
		            + "country TEXT,"
		            + "location TEXT,"
		            + "score INTEGER, comments INTEGER, address INTEGER, local_entry INTEGER DEFAULT 0, callertype TEXT"
		            + " );"
		);
	}

	@Override
	public void onUpgrade(SQLiteDatabase pDB, int oldVersion, int newVersion)
	{
		// hier einfach Tabelle loeschen und neu anlegen
		Log.w("PhonescoreDB", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		pDB.execSQL("DROP TABLE IF EXISTS scores");
		pDB.execSQL("DROP TABLE IF EXISTS scorelist");
		onCreate(pDB);
	}


}
