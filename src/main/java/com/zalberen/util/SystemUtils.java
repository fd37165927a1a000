/*
 * Reports whether a package is installed: true when the package manager returns its info, false
 * when it throws NameNotFoundException.
 */
package com.zalberen.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class SystemUtils {

    public static boolean isPackageInstalled(String packagename, Context context) {
        boolean installed = true;
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

}
