package com.quaravik.camera.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageChecker {
    private static final String OWN_PACKAGE = "com.quaravik.camera";

    /**
     * True only when pkg is this app's own package name, the running app has that name, and the
     * package is installed.
     */
    public static boolean check(Context context, String pkg) {
        // The constant comes first, so a null pkg gives false instead of throwing.
        if (!OWN_PACKAGE.equals(pkg) || !pkg.equals(context.getPackageName())) {
            return false;
        }
        try {
            // Throws NameNotFoundException when the package is not installed.
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
