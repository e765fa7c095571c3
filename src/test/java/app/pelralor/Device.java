/*
 * Sets up what the app reads from the device under Robolectric. One in-memory SQLite provider
 * serves both the call log and the contacts authorities, and calls and contacts are added with
 * chained inserts. It also grants permissions, the screening role, the battery exemption and
 * overlays, and clears static singletons of the app and WorkManager by reflection. Tests call
 * resetStatics first, then create, then chain the data they need.
 */
package app.pelralor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.role.RoleManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.PowerManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/** What a device holds for the app: its call log, its contacts and the grants a user gave. */
public class Device {

    /** A provider over an in-memory table, so that the app's selections run as SQL. */
    public static class TableProvider extends ContentProvider {
        /**
         * SQLiteDatabase.create(null) opens a database kept only in memory; each of the two
         * registrations in create gets its own empty one holding both tables.
         */
        final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override public boolean onCreate() {
            db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, type INTEGER)");
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, number TEXT, display_name TEXT)");
            return true;
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // A path starting with phone_lookup is answered from contacts by exact match on its
            // last segment, ignoring the given selection; "+4989222" finds only a contact stored
            // in that same form.
            if ("phone_lookup".equals(uri.getPathSegments().get(0))) {
                return db.query("contacts", projection, "number = ?", new String[]{uri.getLastPathSegment()}, null, null, null);
            }
            // Every other URI reads the calls table with the caller's own selection, arguments and
            // sort, even on the contacts authority, where that table stays empty.
            return db.query("calls", projection, selection, args, null, null, sort);
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            // The values, not the URI, choose the table: a display_name key means a contact,
            // anything else a call.
            db.insert(values.containsKey("display_name") ? "contacts" : "calls", null, values);
            return uri;
        }

        /**
         * Type, delete and update change nothing and return null or 0.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The app's singletons outlive a test in Robolectric's sandbox; each test starts without them. */
    public static void resetStatics() throws Exception {
        // Each pair names a class and one of its static fields to set to null; a missing class or
        // field throws and fails the test's setup.
        for (String[] f : new String[][]{{"app.database.ScoreDatabase", "instance"}, {"app.calls.ListenerHolder", "listener"},
                {"androidx.work.impl.WorkManagerImpl", "sDefaultInstance"}, {"androidx.work.impl.WorkManagerImpl", "sDelegatedInstance"}}) {
            java.lang.reflect.Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            // A null target is accepted because every listed field is static.
            field.set(null, null);
        }
    }

    public static Device create() {
        Robolectric.setupContentProvider(TableProvider.class, "call_log");
        Robolectric.setupContentProvider(TableProvider.class, "com.android.contacts");
        return new Device();
    }

    public Device call(String number, long date, int type) {
        ContentValues v = new ContentValues();
        v.put("number", number);
        v.put("date", date);
        v.put("type", type);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://call_log/calls"), v);
        return this;
    }

    public Device contact(String number, String name) {
        ContentValues v = new ContentValues();
        v.put("number", number);
        v.put("display_name", name);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://com.android.contacts/contacts"), v);
        return this;
    }

    /** Grants what the permission screen asks for. */
    public Device grantAll() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.READ_CALL_LOG", "android.permission.READ_CONTACTS",
                "android.permission.READ_PHONE_STATE");
        // The call screening role exists only from API 29 on, so older SDK levels get the
        // permissions alone.
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_CALL_SCREENING);
        }
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ShadowSettings.setCanDrawOverlays(true);
        return this;
    }
}
