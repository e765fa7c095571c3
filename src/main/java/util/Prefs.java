/*
 * Static getters and setters over the default shared preferences of the application context, which
 * each call opens again. Every put writes with commit before it returns. Two helpers need no
 * storage: a fixed host and the fallback for an empty caller type id.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's stored values (user, premium state, flags), kept in the default shared preferences
 * beside the settings, so that keys such as "region" read the same value everywhere.
 */
public abstract class Prefs {

    private static SharedPreferences prefs(Context context) {
        // Going through the application context means an activity, a service or a receiver all
        // reach the same preferences file.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        // commit writes before returning, so a read made straight afterwards, even from another
        // component, sees the new value.
        prefs(context).edit().putString(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).commit();
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).commit();
    }

    /** The lookup service's host, where users sign in; like the loaders' URLs it is fixed. */
    public static String getHost(Context context) {
        // The context is never used; every caller gets the same host.
        return "www.lookup.example";
    }

    /** The score list's caller type id; "0" when the list gives none. */
    public static String toCategory(String callertype) {
        // Both null and "" become "0"; any other id, such as "3", passes through unchanged.
        return callertype == null || callertype.isEmpty() ? "0" : callertype;
    }
}
