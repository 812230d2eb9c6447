/*
 * Tells whether an app with a given package name is installed by asking PackageManager for its
 * PackageInfo. isClientInstalled simply forwards to isAppInstalled.
 */
package com.fenlarix.tigoenglish.parent.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PlatformUtil {

    /**
     * 判断当前系统是否安装指定软件
     */
    public static boolean isClientInstalled(Context context, String packageName) {

        return isAppInstalled(context, packageName);

    }


    /**
     * 判断当前系统是否安装指定软件
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        if(packageName == null) {
            return false;
        }
        PackageInfo packageInfo = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            // Flag 0 asks for basic info only. A missing package throws NameNotFoundException,
            // which leaves packageInfo null so the method returns false.
            packageInfo = packageManager.getPackageInfo(packageName, 0);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (packageInfo == null) {
            return false;
        } else {
            return true;
        }
    }
}
