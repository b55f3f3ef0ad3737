// Stand-in for the part of the phone's package manager that Robolectric 4.18 lacks:
// PackageManager.resolveContentProvider(String, ComponentInfoFlags) (API 33), which Robolectric
// leaves to an IPackageManager call it does not support. It answers as the int-flags form that
// Robolectric does shadow, from the providers the test registered. Tests that reach it name it in
// @Config(shadows = ...).
package com.velnenor.stubs.pm;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowComponentInfoFlagsPackageManager extends ShadowApplicationPackageManager {

    @Implementation(minSdk = 33)
    protected ProviderInfo resolveContentProvider(String name,
            PackageManager.ComponentInfoFlags flags) {
        return resolveContentProvider(name, (int) flags.getValue());
    }
}
