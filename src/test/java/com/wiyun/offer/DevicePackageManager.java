/*
 * A Robolectric shadow that replaces getPackageGids on the application package manager. It first
 * calls getPackageInfo, which throws NameNotFoundException for a package the shadow has not
 * installed, and only then returns the parent's gids. Code that uses getPackageGids as an install
 * check therefore sees a missing package fail as it would on a device.
 */
package com.wiyun.offer;

import android.content.pm.PackageManager.NameNotFoundException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * The host's package manager as a device's: Robolectric answers getPackageGids for any package, a
 * device only for an installed one.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class DevicePackageManager extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected int[] getPackageGids(String packageName) throws NameNotFoundException {
        // The result is ignored; the call is made only for the exception it may throw.
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
        return super.getPackageGids(packageName);
    }
}
