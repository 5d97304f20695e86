package com.lantedex.babymonitor;

import android.content.Context;
import android.content.pm.PackageManager;

public class ActivityUtils {

    /**
     * The uid of an installed package, or -1 when the PackageManager does not know it.
     */
    public static int getPackageUid(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
