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

/**
 * Works on two tables. scores holds one row per imported call. In scorelist, local_entry=1 marks
 * entries added through insertLocalEntry, and local_entry=0 marks rows written by
 * replaceScoreList.
 */
public class CallScoreStore {
    private static final String TAG = CallScoreStore.class.getSimpleName();
    private Context context;
    private ScoreDatabase helper;
    private ContentResolver resolver;
    private Boolean permissionGranted = false;

    private CallScoreStore() {
    }

    public CallScoreStore(Context context) {
        this();
        this.context = context;
        this.helper = ScoreDatabase.getInstance(context);
        this.resolver = context.getContentResolver();

        // This is checked only once here, so lookupName and syncWithCallLog check again to pick up
        // a grant made after construction.
        if (ContextCompat.checkSelfPermission(context, "android.permission.READ_CONTACTS")
                == PackageManager.PERMISSION_GRANTED)
            this.permissionGranted = true;
    }

    /**
     * Failures while closing are logged and swallowed, so callers never see them.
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

    public List loadLocalEntries(Boolean activate) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        String str = "scorelist";
        queryBuilder.setTables(str);
        Cursor query = queryBuilder.query(this.helper.getReadableDatabase(), null, "local_entry= " + 1, null, null, null, null);
        List linkedList = new ArrayList();
        while (query.moveToNext()) {
            LookupRequest lookupRequest = new LookupRequest();
            lookupRequest.number = query.getString(query.getColumnIndex("telnummer"));
            lookupRequest.score = query.getInt(query.getColumnIndex("score"));
            linkedList.add(lookupRequest);
        }
        query.close();
        return linkedList;
    }

    /**
     * Returns null when no row has this id. The name is copied only when is_contact is exactly 1.
     */
    public LookupRequest findById(long j) {
        Cursor cursor = null;
        LookupRequest lookupRequest = null;
        try {
            cursor = this.helper.getReadableDatabase().query("scores", ScoresColumns.columns, "_id=?", new String[]{String.valueOf(j)}, null, null, null);
            if (cursor.moveToFirst()) {
                lookupRequest = new LookupRequest();
                lookupRequest.id = j;
                boolean z = true;
                if (cursor.getInt(cursor.getColumnIndex("is_contact")) != 1) {
                    z = false;
                }
                lookupRequest.isContact = z;
                if (z) {
                    lookupRequest.name = cursor.getString(cursor.getColumnIndex("name"));
                }
                lookupRequest.number = cursor.getString(cursor.getColumnIndex("telnummer"));
                // zeitstempel holds epoch milliseconds, as written by insertScore and
                // syncWithCallLog.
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
     * Matches telnummer exactly and uses only the first row. Returns null when nothing matches.
     * With allfabla true, both local and list entries can match.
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
            // A null number becomes the literal text "null" here, so the search looks for that
            // string.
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
     * is_contact is always stored as 0 here. Returns the new row id, or -1 on failure.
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
        // This is outside the try, so a null timestamp throws to the caller instead of returning
        // -1.
        contentValues.put("zeitstempel", lookupRequest.timestamp.getTime());
        contentValues.put("address", lookupRequest.address);
        contentValues.put("callertype", lookupRequest.callertype);
        contentValues.put("comments", lookupRequest.comments);
        contentValues.put("calltype", lookupRequest.calltype);
        contentValues.put("is_contact", 0);
        try {
            return writableDatabase.insert("scores", null, contentValues);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return -1;
        }
    }

    /**
     * Returns the contact's display name, or str unchanged when permission is missing, the cursor
     * is null or nothing matches. Callers detect a contact by comparing the result with the str
     * they passed.
     */
    public String lookupName(String telnummer, String str) {
        // Once the permission is granted it stays cached as true and is never rechecked.
        if (permissionGranted || ContextCompat.checkSelfPermission(context, "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED)
            permissionGranted = true;
        if (permissionGranted) {
            // Encoding keeps characters such as '+' or '#' intact inside the path segment.
            Uri withAppendedPath = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(telnummer));
            Cursor cursor = resolver.query(withAppendedPath, new String[]{"display_name"}, null, null, null);
            if (cursor != null) {
                try {
                    // When several contacts share the number, the first one wins.
                    if (cursor.moveToFirst())
                        str = cursor.getString(0);
                } catch (Throwable th) {
                    cursor.close();
                    throw th;
                }
            }
            if (cursor != null)
                cursor.close();
        }
        return str;
    }

    /**
     * str is the LIMIT clause, and rows come newest first. With filter false, contact rows are
     * hidden; with true, all rows are returned.
     */
    public Cursor queryScores(String str, boolean filter) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("scores");
        if (!filter)
            queryBuilder.appendWhere("is_contact=0");
        return queryBuilder.query(this.helper.getReadableDatabase(), null, null, null, null, null, "zeitstempel desc", str);
    }

    /**
     * Deleting first keeps at most one local entry per number. List entries (local_entry 0) for
     * the same number are left alone.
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
     * Returns true whether or not a row was deleted.
     */
    public boolean deleteLocalEntry(LookupRequest lookupRequest) {
        SQLiteDatabase writableDatabase = this.helper.getWritableDatabase();
        writableDatabase.delete("scorelist", "telnummer=? AND local_entry= 1", new String[]{String.valueOf(lookupRequest.number)});
        return true;
    }

    /**
     * Removes only list entries, so local entries survive a replacement. A row that fails to
     * insert is logged and skipped. Every element must be a LookupRequest.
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
     * Imports call-log entries newer than the newest stored zeitstempel. The handler always gets a
     * message with arg1=100 at the end, even when the call log could not be read.
     */
    public void syncWithCallLog(Handler syncCallLogHandler) {
        long j;
        boolean z;
        int i;
        if (ContextCompat.checkSelfPermission(context, "android.permission.READ_CONTACTS")
                == PackageManager.PERMISSION_GRANTED)
            permissionGranted = true;
        Log.d(TAG, "Starte Synchronisation");
        SQLiteDatabase writableDatabase = helper.getWritableDatabase();
        // Placeholders 1 to 11 follow this column list: 1 telnummer, 2 name, 3 is_contact, 4
        // score, 5 zeitstempel, 6 country, 7 location, 8 comments, 9 address, 10 calltype, 11
        // callertype. The bind indices below depend on this order.
        String str = "INSERT INTO scores (telnummer, name, is_contact, score, zeitstempel,country,location,comments,address,calltype,callertype) VALUES (?, ?, ?, ?, ?, ?, ?,?,?,?,?)";
        SQLiteStatement compileStatement = writableDatabase.compileStatement(str);
        // Timestamp of the newest stored call; only newer call-log entries are imported
        Cursor query = writableDatabase.query("scores", new String[]{"zeitstempel"}, "zeitstempel", null, null, null, "zeitstempel desc", "1");
        if (query.moveToFirst()) {
            j = query.getLong(0);
            Log.d(TAG, "letzte bekannte Nummer am : " + new Date(j));
        } else {
            j = 0;
        }
        query.close();
        // When use_local_scorelist is on, non-contact numbers take their values from scorelist.
        boolean z2 = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use_local_scorelist", false);
        z = ContextCompat.checkSelfPermission(context, "android.permission.READ_CALL_LOG") == PackageManager.PERMISSION_GRANTED;
        Cursor query2 = null;
        if (z) {
            // type 2 is an outgoing call, so only incoming and other types are imported. Sorting
            // by date desc means the first row seen for a number is its newest call.
            query2 = resolver.query(CallLog.Calls.CONTENT_URI, new String[]{"number", "date", "type"}, "date > " + j + " and type <> 2 and number!=-1", null, "date desc");
        } else {
            Log.d(TAG, "No Permission granted for READ_CALL_LOG");
        }
        // Reached when READ_CALL_LOG is missing or the provider returns no cursor. Completion is
        // still signalled and the demo number is still created once.
        if (query2 == null) {
            Message obtainMessage = syncCallLogHandler.obtainMessage();
            obtainMessage.setTarget(syncCallLogHandler);
            obtainMessage.arg1 = 100;
            obtainMessage.sendToTarget();
            compileStatement.close();
            if (!Prefs.getBoolean(context, "DEMONUMBER_CREATED", false)) {
                new DemoNumberHelper().createDemoNumber(context, this, 12345678);
                Prefs.putBoolean(context, "DEMONUMBER_CREATED", true);
            }
            return;
        }
        // Numbers already handled in this run. Later, older calls of the same number are skipped.
        Map hashMap = new HashMap();
        while (query2.moveToNext()) {
            // Each row has its own try, so one failing row is logged and the loop goes on.
            try {
                String string = query2.getString(0);
                long j2 = query2.getLong(1);
                int i2 = query2.getInt(2);
                if (!hashMap.containsKey(string)) {
                    String string2 = context.getString(StringIds.defaultCallerName);
                    String name = lookupName(string, string2);
                    // A number counts as a contact only when its name differs from the default
                    // caller name. A contact whose display name equals that default counts as a
                    // non-contact.
                    long isContact = name.equals(string2) ? 0 : 1;
                    if (isContact == 1)
                        string2 = name;
                    hashMap.put(string, string2);
                    String str2 = "telnummer= ?";
                    // When the table is empty, no stored row can exist, so the number is inserted
                    // without a query.
                    if (j > 0) {
                        Cursor query3 = writableDatabase.query("scores", ScoresColumns.columns, str2, new String[]{string}, null, null, null);
                        if (query3.moveToFirst()) {
                            i = query3.getInt(query3.getColumnIndex("score"));
                            z = true;
                        } else {
                            i = 0;
                            z = false;
                        }
                        query3.close();
                    } else {
                        i = 0;
                        z = false;
                    }
                    if (z) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("is_contact", isContact);
                        // scorelist values are copied only for non-contacts whose stored score is
                        // 0 and only when the setting is on. calltype is updated only in this
                        // case.
                        if (i == 0 && z2 && isContact == 0) {
                            Log.d(TAG, "syncWithCallLog get " + string);
                            LookupRequest findByNumber = findByNumber(string, true);
                            if (findByNumber != null) {
                                contentValues.put("score", findByNumber.score);
                                contentValues.put("name", findByNumber.name);
                                contentValues.put("comments", findByNumber.comments);
                                contentValues.put("location", findByNumber.location);
                                contentValues.put("callertype", findByNumber.callertype);
                            }
                            contentValues.put("calltype", i2);
                        }
                        // Matches on telnummer alone, so every stored row with this number is
                        // updated.
                        writableDatabase.update("scores", contentValues, "telnummer = ?", new String[]{String.valueOf(string)});
                    } else {
                        // New row: score starts at 0, and zeitstempel is the call date, so the
                        // next sync starts after it. Bindings of the previous row are cleared first.
                        compileStatement.clearBindings();
                        compileStatement.bindString(1, string);
                        compileStatement.bindString(2, string2);
                        compileStatement.bindLong(3, isContact);
                        compileStatement.bindLong(4, 0L);
                        compileStatement.bindLong(5, j2);
                        compileStatement.bindLong(10, i2);
                        if (z2 && isContact == 0) {
                            Log.d(TAG, "syncWithCallLog get " + string);
                            LookupRequest findByNumber2 = findByNumber(string, true);
                            if (findByNumber2 != null) {
                                // scorelist values override the defaults bound above. bindString
                                // throws on null, and the per-row catch then skips this call.
                                compileStatement.bindString(2, findByNumber2.name);
                                compileStatement.bindLong(4, findByNumber2.score);
                                compileStatement.bindLong(8, findByNumber2.comments);
                                compileStatement.bindString(7, findByNumber2.location);
                                compileStatement.bindString(11, findByNumber2.callertype);
                                Log.d(TAG, "syncWithCallLog successfully synced " + string);
                            }
                        }
                        compileStatement.executeInsert();
                    }
                }
            } catch (Throwable th) {
                Log.e(TAG, "Fehler beim Einfügen eines Datensatzes. " + th);
            }
        }
        // The flag makes the demo number get created only once across runs.
        if (!Prefs.getBoolean(context, "DEMONUMBER_CREATED", false)) {
            new DemoNumberHelper().createDemoNumber(context, this, 0);
            Prefs.putBoolean(context, "DEMONUMBER_CREATED", true);
        }
        Message obtainMessage2 = syncCallLogHandler.obtainMessage();
        obtainMessage2.setTarget(syncCallLogHandler);
        obtainMessage2.arg1 = 100;
        obtainMessage2.sendToTarget();
        query2.close();
        compileStatement.close();
        Log.d(TAG, "Ende Synchronisation : " + new Date());
    }

    /**
     * Updates the row by _id. When the contacts know the number under a different name, the row is
     * marked is_contact=1 and the caller's lookupRequest.name is overwritten. is_contact is never
     * reset to 0 here.
     */
    public void updateScore(LookupRequest lookupRequest) {
        SQLiteDatabase writableDatabase = helper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        String a = lookupName(lookupRequest.normalizedNumber, lookupRequest.name);

        // lookupName returns the passed name when no contact matches, so a different value means a
        // contact was found. This also holds when lookupRequest.name is null.
        if (a != null && !a.equals(lookupRequest.name)) {
            contentValues.put("is_contact", Integer.valueOf(1));
            lookupRequest.name = a;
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
            writableDatabase.update("scores", contentValues, "_id=?", new String[]{String.valueOf(lookupRequest.id)});
            return;
        } catch (Exception exc) {
            Log.e(TAG, exc.getMessage());
        }
    }

}
