/*
 * Reports whether an app with the given package name is installed, by scanning the application
 * list from the main application's PackageManager for an exact name match.
 */
package com.dalmemex.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.dalmemex.client.app.MainApplication;

import java.util.List;

public class GameCentreNewUtil {
    public static boolean isPackageExisted(String targetPackage){
        List<ApplicationInfo> packages;
        PackageManager pm;

        pm = MainApplication.getInstance().getPackageManager();
        // Flags 0 requests the plain list with no extra metadata.
        packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if(packageInfo.packageName.equals(targetPackage))
                return true;
        }
        return false;
    }
}
