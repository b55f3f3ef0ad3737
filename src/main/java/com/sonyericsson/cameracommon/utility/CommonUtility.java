package com.sonyericsson.cameracommon.utility;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Facts about the device and this app that several screens ask.
 */
public class CommonUtility {

    /**
     * The package that devices sold under the CTA (China) rules carry. Its presence turns on the
     * data consent screen and the privacy policy entry.
     */
    private static final String CTA_PACKAGE_NAME = "com.velnenor.cta";

    private CommonUtility() {
    }

    /**
     * @return true when the CTA package is installed on the device.
     */
    public static boolean isCtaPackageInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(CTA_PACKAGE_NAME, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * @return true when this app is installed as part of the system image.
     */
    public static boolean isSystemApp(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        return (info.flags & (ApplicationInfo.FLAG_SYSTEM
                | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
    }
}
