package us.zoom.libtools.utils;

import android.os.Build;

public class ZmOsUtils {
    /** Whether the device runs Android 7.0 (N) or later. */
    public static boolean isAtLeastN() {
        // N is API level 24. SDK_INT is the running device's level.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}
