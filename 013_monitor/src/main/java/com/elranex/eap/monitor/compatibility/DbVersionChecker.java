package com.elranex.eap.monitor.compatibility;

import com.elranex.eap.constants.ProductInfo;

/**
 * Compares dotted version strings ("2.7.0", "3.2.16") part by part as numbers.
 */
public class DbVersionChecker {

    private DbVersionChecker() {
    }

    /**
     * A database (or backup) version is compatible when this controller can upgrade it, that is
     * when it is a readable version not newer than the running one: a controller does not
     * downgrade data. A missing or unreadable version is not compatible.
     */
    public static boolean isCompatible(String dbVersion) {
        if (dbVersion == null || !isValid(dbVersion)) {
            return false;
        }
        // Equal versions count as compatible, so a database stamped with this very version passes.
        return compare(dbVersion, ProductInfo.version) <= 0;
    }

    /**
     * True when the version is lower than the other; a null version (nothing stamped yet) is lower
     * than any.
     */
    public static boolean isLower(String version, String other) {
        // The null check comes first because compare would throw on a null version.
        return version == null || compare(version, other) < 0;
    }

    /**
     * Negative, zero or positive as the first version is lower, equal or higher. Missing parts
     * count as 0, so "3.0" equals "3.0.0". Both must be valid.
     */
    public static int compare(String first, String second) {
        // Trimmed as in isValid, so surrounding spaces neither fail nor change the result.
        String[] a = first.trim().split("\\.");
        String[] b = second.trim().split("\\.");
        int n = Math.max(a.length, b.length);
        for (int i = 0; i < n; i++) {
            // isValid caps each part at 9 digits, so parseLong never overflows. Example: "3.2"
            // against "3.2.16" compares 0 with 16 at the third part and gives -1.
            long x = i < a.length ? Long.parseLong(a[i]) : 0L;
            long y = i < b.length ? Long.parseLong(b[i]) : 0L;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * True for a dotted number such as "2.7.0".
     */
    public static boolean isValid(String version) {
        // One to nine digits per part, dots only between parts; a trailing dot or a letter fails.
        return version.trim().matches("\\d{1,9}(\\.\\d{1,9})*");
    }
}
