/*
 * Stores caller scores in two SQLite tables from the shared ScoreDatabase helper and answers
 * lookups against them. The "scores" table holds numbers taken from the device call log, with call
 * time, contact flag and score. The "scorelist" table holds downloaded rows (local_entry 0) and
 * user-added rows (local_entry 1). syncWithCallLog imports calls newer than the newest stored row,
 * uses lookupName to flag contacts, and can copy data from scorelist via findByNumber when the
 * use_local_scorelist preference is on. The READ_CONTACTS grant is cached in a field shared by the
 * constructor, lookupName and the sync.
 */
package app.database;

import lookup.DemoNumberHelper;
import model.LookupRequest;

import util.Prefs;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.resources.StringIds;

public class CallScoreStore {
    private static final String TAG = CallScoreStore.class.getSimpleName();
    private Context context;
    private ScoreDatabase helper;
    private ContentResolver resolver;
    /**
     * Cached READ_CONTACTS grant; code in this class only ever sets it to true, so once seen it is
     * never checked again.
     */
    private Boolean permissionGranted = false;

    /**
     * Only reached through this() in the public constructor, so every instance has its context,
     * helper and resolver set.
     */
    private CallScoreStore() {
    }

    public CallScoreStore(Context context) {
        this();
        this.context = context;
        this.helper = ScoreDatabase.getInstance(context);
        this.resolver = context.getContentResolver();

        if (ContextCompat.checkSelfPermission(context, "android.permission.READ_CONTACTS")
                == PackageManager.PERMISSION_GRANTED)
            this.permissionGranted = true;
    }

    /**
     * Closes the shared helper; any error is logged and swallowed, so callers never see an
     * exception from here.
     */
    public void close() {
        if (this.helper != null)
            try {
                this.helper.close();
                Log.d(TAG, "Datenbank scoresDB geschlossen.");
                return;
            } catch (Exception e) {
                Log.d(TAG, "Error closing scoresDB");
                return;
            }
    }

    /**
     * Returns a raw List of LookupRequest holding only number and score for each user-added
     * scorelist row; the list is empty, not null, when there are none.
     */
    public List loadLocalEntries(Boolean activate) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("scorelist");
        Cursor query = queryBuilder.query(this.helper.getReadableDatabase(), null, "local_entry= " + 1, null, null, null, null);
        List entries = new ArrayList();
        while (query.moveToNext()) {
            LookupRequest lookupRequest = new LookupRequest();
            lookupRequest.number = query.getString(query.getColumnIndex("telnummer"));
            lookupRequest.score = query.getInt(query.getColumnIndex("score"));
            entries.add(lookupRequest);
        }
        query.close();
        return entries;
    }

    /**
     * Returns null when no scores row has this id; name is read only when is_contact is 1,
     * otherwise it keeps the LookupRequest default.
     */
    public LookupRequest findById(long id) {
        Cursor cursor = null;
        LookupRequest lookupRequest = null;
        try {
            cursor = this.helper.getReadableDatabase().query("scores", ScoresColumns.columns, "_id=?", new String[]{String.valueOf(id)}, null, null, null);
            if (cursor.moveToFirst()) {
                lookupRequest = new LookupRequest();
                lookupRequest.id = id;
                boolean isContact = true;
                if (cursor.getInt(cursor.getColumnIndex("is_contact")) != 1) {
                    isContact = false;
                }
                lookupRequest.isContact = isContact;
                if (isContact) {
                    lookupRequest.name = cursor.getString(cursor.getColumnIndex("name"));
                }
                lookupRequest.number = cursor.getString(cursor.getColumnIndex("telnummer"));
                // zeitstempel holds epoch milliseconds, so it maps straight to a Date.
                lookupRequest.timestamp = new Date(cursor.getLong(cursor.getColumnIndex("zeitstempel")));
                lookupRequest.calltype = cursor.getInt(cursor.getColumnIndex("calltype"));
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        cursor.close();
        return lookupRequest;
    }

    /**
     * Matches on the stored telnummer text, not telnummer_norm, and returns the first row found;
     * no ORDER BY is given, so when a downloaded and a local row share a number, SQLite picks
     * which comes first.
     */
    public LookupRequest findByNumber(String normalizednumber, Boolean allfabla) {
        String str = "";
        String str2 = "local_entry";
        // Without allfabla only locally added entries match
        if (!allfabla.booleanValue())
            str = " AND local_entry= " + 1;
        Cursor cursor = null;
        LookupRequest lookupRequest = null;
        try {
            cursor = this.helper.getReadableDatabase().query("scorelist", ScoreListColumns.columns, "telnummer=?" + str, new String[]{String.valueOf(normalizednumber)}, null, null, null);
            if (cursor.moveToFirst()) {
                lookupRequest = new LookupRequest();
                lookupRequest.id = cursor.getInt(cursor.getColumnIndex("_id"));
                lookupRequest.number = cursor.getString(cursor.getColumnIndex("telnummer"));
                lookupRequest.score = cursor.getInt(cursor.getColumnIndex("score"));
                lookupRequest.comments = cursor.getInt(cursor.getColumnIndex("comments"));
                lookupRequest.country = cursor.getString(cursor.getColumnIndex("country"));
                lookupRequest.location = cursor.getString(cursor.getColumnIndex("location"));
                lookupRequest.name = cursor.getString(cursor.getColumnIndex("name"));
                lookupRequest.callertype = cursor.getString(cursor.getColumnIndex("callertype"));
                lookupRequest.localEntry = cursor.getInt(cursor.getColumnIndex(str2));
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        cursor.close();
        return lookupRequest;
    }

    /**
     * timestamp must be non-null, since getTime() is called on it. New rows always start with
     * is_contact 0; updateScore may set it later.
     */
    public long insertScore(LookupRequest lookupRequest) {
        SQLiteDatabase writableDatabase = this.helper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("telnummer", lookupRequest.number);
        contentValues.put("telnummer_norm", lookupRequest.normalizedNumber);
        contentValues.put("score", lookupRequest.score);
        contentValues.put("country", lookupRequest.country);
        contentValues.put("name", lookupRequest.name);
        contentValues.put("location", lookupRequest.location);
        contentValues.put("zeitstempel", lookupRequest.timestamp.getTime());
        contentValues.put("address", lookupRequest.address);
        contentValues.put("callertype", lookupRequest.callertype);
        contentValues.put("comments", lookupRequest.comments);
        contentValues.put("calltype", lookupRequest.calltype);
        contentValues.put("is_contact", 0);
        try {
            // Returns the new row id; insert itself yields -1 on failure, and a thrown exception
            // is also turned into -1.
            return writableDatabase.insert("scores", null, contentValues);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return -1;
        }
    }

    /**
     * Returns the contact's display name, or fallback unchanged when permission is missing, the
     * cursor is null or nothing matches. Callers detect a contact by comparing the result with the
     * fallback they passed.
     */
    public String lookupName(String telnummer, String fallback) {
        if (permissionGranted || ContextCompat.checkSelfPermission(context, "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED)
            permissionGranted = true;
        if (permissionGranted) {
            // PhoneLookup filters contacts by the encoded number, so formatting differences are
            // matched by the contacts provider, not by this code.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(telnummer));
            Cursor cursor = resolver.query(uri, new String[]{"display_name"}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst())
                        fallback = cursor.getString(0);
                } catch (Throwable th) {
                    cursor.close();
                    throw th;
                }
            }
            if (cursor != null)
                cursor.close();
        }
        return fallback;
    }

    /**
     * limit is the LIMIT clause, and rows come newest first. With filter false, contact rows are
     * hidden; with true, all rows are returned.
     */
    public Cursor queryScores(String limit, boolean filter) {
        // Returns an open cursor that the caller must close.
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("scores");
        if (!filter)
            queryBuilder.appendWhere("is_contact=0");
        return queryBuilder.query(this.helper.getReadableDatabase(), null, null, null, null, null, "zeitstempel desc", limit);
    }

    /**
     * Deleting the number's local row first keeps at most one local_entry 1 row per number when
     * rows come only through here; downloaded rows for the same number are left as they are.
     */
    public long insertLocalEntry(LookupRequest lookupRequest) {
        SQLiteDatabase writableDatabase = this.helper.getWritableDatabase();
        writableDatabase.delete("scorelist", "telnummer=? AND local_entry= 1", new String[]{String.valueOf(lookupRequest.number)});
        ContentValues contentValues = new ContentValues();
        contentValues.put("telnummer", lookupRequest.number);
        contentValues.put("telnummer_norm", lookupRequest.normalizedNumber);
        contentValues.put("score", lookupRequest.score);
        contentValues.put("country", lookupRequest.country);
        contentValues.put("name", lookupRequest.name);
        contentValues.put("location", lookupRequest.location);
        contentValues.put("address", lookupRequest.address);
        contentValues.put("comments", lookupRequest.comments);
        contentValues.put("callertype", lookupRequest.callertype);
        contentValues.put("is_contact", 0);
        contentValues.put("local_entry", 1);
        try {
            return writableDatabase.insert("scorelist", null, contentValues);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return -1;
        }
    }

    /**
     * Returns true whether or not a row was removed.
     */
    public boolean deleteLocalEntry(LookupRequest lookupRequest) {
        SQLiteDatabase writableDatabase = this.helper.getWritableDatabase();
        writableDatabase.delete("scorelist", "telnummer=? AND local_entry= 1", new String[]{String.valueOf(lookupRequest.number)});
        return true;
    }

    /**
     * Drops only downloaded rows, so user-added rows survive a list refresh. Each element must be
     * a LookupRequest, because the cast is outside the try. A failed insert is logged and the loop
     * goes on with the next element.
     */
    public void replaceScoreList(List list) {
        SQLiteDatabase writableDatabase = this.helper.getWritableDatabase();
        writableDatabase.delete("scorelist", "local_entry= 0", null);
        Iterator it = list.iterator();
        while (it.hasNext()) {
            LookupRequest lookupRequest = (LookupRequest) it.next();
            ContentValues contentValues = new ContentValues();
            contentValues.put("telnummer", lookupRequest.number);
            contentValues.put("telnummer_norm", lookupRequest.normalizedNumber);
            contentValues.put("score", lookupRequest.score);
            contentValues.put("country", lookupRequest.country);
            contentValues.put("name", lookupRequest.name);
            contentValues.put("location", lookupRequest.location);
            contentValues.put("address", lookupRequest.address);
            contentValues.put("comments", lookupRequest.comments);
            contentValues.put("callertype", lookupRequest.callertype);
            contentValues.put("is_contact", 0);
            contentValues.put("local_entry", 0);
            try {
                writableDatabase.insert("scorelist", null, contentValues);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Imports new call-log entries into scores. It always ends by sending a message with arg1 100
     * to the handler, and it creates the demo number once, guarded by the DEMONUMBER_CREATED
     * preference.
     */
    public void syncWithCallLog(Handler syncCallLogHandler) {
        long lastSync;
        boolean stored;
        int storedScore;
        if (ContextCompat.checkSelfPermission(context, "android.permission.READ_CONTACTS")
                == PackageManager.PERMISSION_GRANTED)
            permissionGranted = true;
        Log.d(TAG, "Starte Synchronisation");
        SQLiteDatabase writableDatabase = helper.getWritableDatabase();
        // Parameter positions: 1 telnummer, 2 name, 3 is_contact, 4 score, 5 zeitstempel, 6
        // country, 7 location, 8 comments, 9 address, 10 calltype, 11 callertype. Positions 6 and
        // 9 are never bound below, so they insert as NULL.
        SQLiteStatement compileStatement = writableDatabase.compileStatement("INSERT INTO scores (telnummer, name, is_contact, score, zeitstempel,country,location,comments,address,calltype,callertype) VALUES (?, ?, ?, ?, ?, ?, ?,?,?,?,?)");
        // Timestamp of the newest stored call; only newer call-log entries are imported
        Cursor query = writableDatabase.query("scores", new String[]{"zeitstempel"}, "zeitstempel", null, null, null, "zeitstempel desc", "1");
        // The bare "zeitstempel" selection skips rows whose time is 0 or NULL; with no such row,
        // lastSync stays 0 and the whole call log qualifies.
        if (query.moveToFirst()) {
            lastSync = query.getLong(0);
            Log.d(TAG, "letzte bekannte Nummer am : " + new Date(lastSync));
        } else {
            lastSync = 0;
        }
        query.close();
        boolean useScoreList = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use_local_scorelist", false);
        boolean callLogGranted = ContextCompat.checkSelfPermission(context, "android.permission.READ_CALL_LOG") == PackageManager.PERMISSION_GRANTED;
        Cursor calls = null;
        if (callLogGranted) {
            // Type 2 is CallLog.Calls.OUTGOING_TYPE, so outgoing calls are left out. Newest-first
            // order lets the map below keep only each number's latest call.
            calls = resolver.query(CallLog.Calls.CONTENT_URI, new String[]{"number", "date", "type"}, "date > " + lastSync + " and type <> 2 and number!=-1", null, "date desc");
        } else {
            Log.d(TAG, "No Permission granted for READ_CALL_LOG");
        }
        // Without call-log permission there is nothing to import, but the handler is still told
        // the sync finished and the demo number is still created once.
        if (calls == null) {
            Message finished = syncCallLogHandler.obtainMessage();
            finished.setTarget(syncCallLogHandler);
            finished.arg1 = 100;
            finished.sendToTarget();
            compileStatement.close();
            if (!Prefs.getBoolean(context, "DEMONUMBER_CREATED", false)) {
                new DemoNumberHelper().createDemoNumber(context, this, 12345678);
                Prefs.putBoolean(context, "DEMONUMBER_CREATED", true);
            }
            return;
        }
        // Numbers already handled in this run. Example: calls A at t3, B at t2 and A at t1 are
        // read in that order, so A is handled with t3, B with t2, and the older A call is skipped.
        Map handledNumbers = new HashMap();
        while (calls.moveToNext()) {
            try {
                String number = calls.getString(0);
                long callDate = calls.getLong(1);
                int callType = calls.getInt(2);
                if (!handledNumbers.containsKey(number)) {
                    String callerName = context.getString(StringIds.defaultCallerName);
                    // lookupName returns the default caller name unchanged when no contact
                    // matches, so any other result marks the number as a contact.
                    String name = lookupName(number, callerName);
                    long isContact = name.equals(callerName) ? 0 : 1;
                    if (isContact == 1)
                        callerName = name;
                    // The number is recorded before any insert or update runs, so if one fails,
                    // its older calls are not retried in this run.
                    handledNumbers.put(number, callerName);
                    // On a first sync the existing-row lookup is skipped and every number is
                    // treated as new.
                    if (lastSync > 0) {
                        Cursor storedRows = writableDatabase.query("scores", ScoresColumns.columns, "telnummer= ?", new String[]{number}, null, null, null);
                        if (storedRows.moveToFirst()) {
                            storedScore = storedRows.getInt(storedRows.getColumnIndex("score"));
                            stored = true;
                        } else {
                            storedScore = 0;
                            stored = false;
                        }
                        storedRows.close();
                    } else {
                        storedScore = 0;
                        stored = false;
                    }
                    // Existing rows keep their zeitstempel, so lastSync only moves forward through
                    // newly inserted rows. The update touches every scores row with this number.
                    if (stored) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("is_contact", isContact);
                        // List data is copied only onto rows that still have score 0 and are not
                        // contacts, so a score already set is never overwritten here.
                        if (storedScore == 0 && useScoreList && isContact == 0) {
                            Log.d(TAG, "syncWithCallLog get " + number);
                            LookupRequest listed = findByNumber(number, true);
                            if (listed != null) {
                                contentValues.put("score", listed.score);
                                contentValues.put("name", listed.name);
                                contentValues.put("comments", listed.comments);
                                contentValues.put("location", listed.location);
                                contentValues.put("callertype", listed.callertype);
                            }
                            contentValues.put("calltype", callType);
                        }
                        writableDatabase.update("scores", contentValues, "telnummer = ?", new String[]{String.valueOf(number)});
                    } else {
                        // New row: score starts at 0, and zeitstempel is the call date, so the
                        // next sync starts after it. Bindings of the previous row are cleared first.
                        compileStatement.clearBindings();
                        compileStatement.bindString(1, number);
                        compileStatement.bindString(2, callerName);
                        compileStatement.bindLong(3, isContact);
                        compileStatement.bindLong(4, 0L);
                        compileStatement.bindLong(5, callDate);
                        compileStatement.bindLong(10, callType);
                        if (useScoreList && isContact == 0) {
                            Log.d(TAG, "syncWithCallLog get " + number);
                            LookupRequest listed = findByNumber(number, true);
                            if (listed != null) {
                                // bindString rejects null, so a list row with a null name,
                                // location or callertype throws here; the catch below then logs it
                                // and no row is inserted for this number.
                                compileStatement.bindString(2, listed.name);
                                compileStatement.bindLong(4, listed.score);
                                compileStatement.bindLong(8, listed.comments);
                                compileStatement.bindString(7, listed.location);
                                compileStatement.bindString(11, listed.callertype);
                                Log.d(TAG, "syncWithCallLog successfully synced " + number);
                            }
                        }
                        compileStatement.executeInsert();
                    }
                }
            } catch (Throwable th) {
                Log.e(TAG, "Fehler beim Einfügen eines Datensatzes. " + th);
            }
        }
        // The demo number is created here only after the import, so it does not affect the
        // lastSync read at the start of this run.
        if (!Prefs.getBoolean(context, "DEMONUMBER_CREATED", false)) {
            new DemoNumberHelper().createDemoNumber(context, this, 0);
            Prefs.putBoolean(context, "DEMONUMBER_CREATED", true);
        }
        // Same completion message as on the no-permission path, so the handler is notified either
        // way.
        Message finished = syncCallLogHandler.obtainMessage();
        finished.setTarget(syncCallLogHandler);
        finished.arg1 = 100;
        finished.sendToTarget();
        calls.close();
        compileStatement.close();
        Log.d(TAG, "Ende Synchronisation : " + new Date());
    }

    /**
     * Updates the scores row with lookupRequest.id. Passing the request's name as the fallback
     * means that finding a different contact name sets is_contact to 1 and changes
     * lookupRequest.name in the caller's object. is_contact is never reset to 0 here, and
     * telnummer, zeitstempel and calltype are left unchanged.
     */
    public void updateScore(LookupRequest lookupRequest) {
        SQLiteDatabase writableDatabase = helper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        String contactName = lookupName(lookupRequest.normalizedNumber, lookupRequest.name);

        // contactName is null only when the fallback name was null and no contact was found, or
        // the contact's display name is null.
        if (contactName != null && !contactName.equals(lookupRequest.name)) {
            contentValues.put("is_contact", 1);
            lookupRequest.name = contactName;
        }
        contentValues.put("telnummer_norm", lookupRequest.normalizedNumber);
        contentValues.put("score", lookupRequest.score);
        contentValues.put("name", lookupRequest.name);
        contentValues.put("country", lookupRequest.country);
        contentValues.put("location", lookupRequest.location);
        contentValues.put("comments", lookupRequest.comments);
        contentValues.put("address", lookupRequest.address);
        contentValues.put("callertype", lookupRequest.callertype);
        try {
            // Matching by _id needs id to come from a stored row; any other id updates nothing.
            writableDatabase.update("scores", contentValues, "_id=?", new String[]{String.valueOf(lookupRequest.id)});
            return;
        } catch (Exception exc) {
            Log.e(TAG, exc.getMessage());
        }
    }

}
