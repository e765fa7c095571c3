/*
 * Wraps a Context to answer permission and package questions. Most methods delegate straight to
 * the context or its PackageManager, returning permission-check codes or package metadata and
 * letting NameNotFoundException propagate. isCallerInstantApp combines the Binder calling uid with
 * InstantAppDetector. verifyAppOpsPackage turns AppOpsManager.checkPackage into a boolean.
 */
package app.permissions;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;

import androidx.core.util.Pair;

import com.google.android.gms.common.util.PlatformVersion;

public class PermissionChecker {
    /**
     * Shared by every method and reachable from subclasses because it is protected.
     */
    protected final Context context;

    public PermissionChecker(Context context) {
        this.context = context;
    }

    /**
     * Covers the current IPC caller, or this process when no IPC is being handled, and returns
     * PERMISSION_GRANTED or PERMISSION_DENIED.
     */
    public int checkCallingPermission(String permission) {
        return this.context.checkCallingOrSelfPermission(permission);
    }

    /**
     * Checks a named package rather than the caller.
     */
    public int checkPackagePermission(String permission, String packageName) {
        return this.context.getPackageManager().checkPermission(permission, packageName);
    }

    public ApplicationInfo getApplicationInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getApplicationInfo(packageName, flags);
    }

    /**
     * Looks up the ApplicationInfo with flags 0, then asks PackageManager for its label.
     */
    public CharSequence getApplicationLabel(String packageName) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getApplicationLabel(this.context.getPackageManager().getApplicationInfo(packageName, 0));
    }

    /**
     * Fetches the ApplicationInfo once and reuses it for both the label and the icon.
     */
    public Pair getLabelAndIcon(String packageName) throws PackageManager.NameNotFoundException {
        ApplicationInfo applicationInfo = this.context.getPackageManager().getApplicationInfo(packageName, 0);
        // Returns a Pair built from the application's label and icon.
        return Pair.create(this.context.getPackageManager().getApplicationLabel(applicationInfo), this.context.getPackageManager().getApplicationIcon(applicationInfo));
    }

    public PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getPackageInfo(packageName, flags);
    }

    /**
     * For this process's own uid, the cached InstantAppDetector answer is used. For other uids it
     * needs PlatformVersion.isAtLeastO() and a uid that resolves to a name; otherwise it returns false.
     */
    public boolean isCallerInstantApp() {
        // This is the IPC caller's uid, or this process's own uid when no binder call is being
        // served.
        int callingUid = Binder.getCallingUid();
        if (callingUid == android.os.Process.myUid()) {
            return InstantAppDetector.isInstantApp(this.context);
        }
        if (PlatformVersion.isAtLeastO()) {
            String nameForUid = this.context.getPackageManager().getNameForUid(callingUid);
            if (nameForUid != null) {
                return this.context.getPackageManager().isInstantApp(nameForUid);
            }
        }
        return false;
    }

    /**
     * True when uid owns packageName. A SecurityException from checkPackage yields false. A
     * missing AppOpsManager throws NullPointerException, which is not caught.
     */
    public final boolean verifyAppOpsPackage(int uid, String packageName) {
        try {
            AppOpsManager appOpsManager = (AppOpsManager) this.context.getSystemService(Context.APP_OPS_SERVICE);
            if (appOpsManager != null) {
                // checkPackage signals a mismatch by throwing SecurityException, so returning from
                // it normally is the success case.
                appOpsManager.checkPackage(uid, packageName);
                return true;
            }
            throw new NullPointerException("context.getSystemService(Context.APP_OPS_SERVICE) is null");
        } catch (SecurityException unused) {
            return false;
        }
    }
}
