/*
 * Reports the version name and version code of the installed package
 * com.smartlight.android.LightControl through the given context's PackageManager, with a separate
 * lookup and flags 0 in each method. A missing package is caught and the default is returned, so
 * neither method throws NameNotFoundException. apkFileName is a shared static string that these
 * methods do not read.
 */
package com.pritavo.mainController;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageVersionHelper {

    public static String apkFileName="smartlight_suosai6.apk";

    // 未安装时返回空字符串
    public static String getVersionName(Context context){
        String versionName="";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo("com.smartlight.android.LightControl",0);
            // PackageInfo.versionName is null when the package declares no version name, and that
            // null is returned instead of the empty default.
            versionName = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return versionName;
        }
        return versionName;
    }

    // 未安装时返回 -1
    public static int getVersionCode(Context context){
        // Looks up the same fixed package name as getVersionName.
        int versionCode=-1;

        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo("com.smartlight.android.LightControl",0);
            versionCode = packInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return versionCode;
        }
        return versionCode;
    }
}
