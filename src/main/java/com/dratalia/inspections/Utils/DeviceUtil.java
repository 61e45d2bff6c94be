package com.dratalia.inspections.Utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class DeviceUtil {
    /** The app's version name from its manifest; "" when it cannot be read. */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
