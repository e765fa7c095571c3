package app.permissions;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;

import androidx.core.util.Pair;

import com.google.android.gms.common.util.PlatformVersion;

/**
 * Thin wrappers over the context's permission and PackageManager calls. NameNotFoundException
 * passes through to the caller.
 */
public class PermissionChecker {
    protected final Context context;

    public PermissionChecker(Context context) {
        this.context = context;
    }

    /**
     * Grants if either the IPC caller or this process holds the permission. Outside an IPC call,
     * only this process is checked.
     */
    public int checkCallingPermission(String str) {
        return this.context.checkCallingOrSelfPermission(str);
    }

    public int checkPackagePermission(String str, String str2) {
        return this.context.getPackageManager().checkPermission(str, str2);
    }

    public ApplicationInfo getApplicationInfo(String str, int i) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getApplicationInfo(str, i);
    }

    public CharSequence getApplicationLabel(String str) throws PackageManager.NameNotFoundException {
        // Looks up the application info with flags 0 before reading its label.
        return this.context.getPackageManager().getApplicationLabel(this.context.getPackageManager().getApplicationInfo(str, 0));
    }

    public Pair getLabelAndIcon(String str) throws PackageManager.NameNotFoundException {
        ApplicationInfo applicationInfo = this.context.getPackageManager().getApplicationInfo(str, 0);
        // Returns a Pair built from the application's label and icon.
        return Pair.create(this.context.getPackageManager().getApplicationLabel(applicationInfo), this.context.getPackageManager().getApplicationIcon(applicationInfo));
    }

    public PackageInfo getPackageInfo(String str, int i) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getPackageInfo(str, i);
    }

    /**
     * For this process's own uid, the cached InstantAppDetector answer is used. For other uids it
     * needs PlatformVersion.isAtLeastO() and a uid that resolves to a name; otherwise it returns false.
     */
    public boolean isCallerInstantApp() {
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
     * True when uid i owns package str. A SecurityException from checkPackage yields false. A
     * missing AppOpsManager throws NullPointerException, which is not caught.
     */
    public final boolean verifyAppOpsPackage(int i, String str) {
        try {
            AppOpsManager appOpsManager = (AppOpsManager) this.context.getSystemService("appops");
            if (appOpsManager != null) {
                appOpsManager.checkPackage(i, str);
                return true;
            }
            throw new NullPointerException("context.getSystemService(Context.APP_OPS_SERVICE) is null");
        } catch (SecurityException unused) {
            return false;
        }
    }
}
