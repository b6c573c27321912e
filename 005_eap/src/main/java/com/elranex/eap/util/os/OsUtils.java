package com.elranex.eap.util.os;

import com.elranex.eap.util.system.SystemUtil;

import java.util.Locale;

/**
 * Which operating system the controller runs on.
 */
public class OsUtils {

    public static boolean isLinux() {
        return SystemUtil.isLinuxOS();
    }

    public static boolean isMac() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    }

    /**
     * A SecureRandom built with a seed gives the same bytes for the same seed only where its
     * default algorithm is SHA1PRNG, that is on Windows.
     */
    public static boolean useSeededSecureRandom() {
        return SystemUtil.isWindowsOS();
    }
}
