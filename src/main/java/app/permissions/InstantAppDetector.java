package app.permissions;

import android.content.Context;

import com.google.android.gms.common.util.PlatformVersion;

/**
 * Holds a single cached answer, tied to the application context it was computed for.
 */
public abstract class InstantAppDetector {
    private static Context appContext;
    private static Boolean cachedInstantApp;

    // The result is cached for the last seen application context.
    public static synchronized boolean isInstantApp(Context context) {
        synchronized (InstantAppDetector.class) {
            Context applicationContext = context.getApplicationContext();
            // The cache is reused only when that exact application context object was seen before.
            // Any other context recomputes the answer and replaces the cache.
            if (!(appContext == null || cachedInstantApp == null || appContext != applicationContext)) {
                return cachedInstantApp.booleanValue();
            }
            cachedInstantApp = null;
            if (PlatformVersion.isAtLeastO()) {
                cachedInstantApp = Boolean.valueOf(applicationContext.getPackageManager().isInstantApp());
            } else {
                // Without PlatformVersion.isAtLeastO(), the answer depends on whether the given context's class loader
                // can load the instant-apps runtime class.
                try {
                    context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                    cachedInstantApp = Boolean.TRUE;
                } catch (ClassNotFoundException e) {
                    cachedInstantApp = Boolean.FALSE;
                }
            }
            appContext = applicationContext;
            return cachedInstantApp.booleanValue();
        }
    }
}
