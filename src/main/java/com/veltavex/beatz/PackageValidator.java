/*
 * Answers whether a caller may connect, judged by its uid and package name.
 */
package com.veltavex.beatz;

import android.content.Context;
import android.os.Process;

/**
 * Decides which packages may browse MusicService: this app itself and the system.
 */
public class PackageValidator {

    private final String packageName;

    public PackageValidator(Context context) {
        packageName = context.getPackageName();
    }

    /**
     * Any one test is enough: this app's own uid, the system uid, or a reported package name equal
     * to this app's.
     */
    public boolean isCallerAllowed(Context context, String callingPackage, int callingUid) {
        return callingUid == Process.myUid() || callingUid == Process.SYSTEM_UID
                || packageName.equals(callingPackage);
    }
}
