/*
 * Turns a base version into the ordered upgrade steps still to apply. A static list pairs release
 * versions with steps in ascending order. getControllerCompatibleTypes finds where the base falls
 * and returns the steps of all later entries, using compareVersion to order dotted versions by the
 * leading digits of each segment.
 */
package com.elranex.eap.monitor.compatibility;

import java.util.ArrayList;
import java.util.List;

/**
 * 用以控制需要进行的兼容版本列表
 */
public class CompatibleController {

    /**
     * Must stay in ascending version order, since the search keeps the last entry that compares
     * below the base.
     */
    public static List<VersionCompatibleType> versionCompatibleList = new ArrayList<>();

    static {
        versionCompatibleList.add(new VersionCompatibleType("2.0.3", CompatibleType.V1ToV203));
        versionCompatibleList.add(new VersionCompatibleType("2.0.4", CompatibleType.V203ToV204));
        versionCompatibleList.add(new VersionCompatibleType("2.2.3", CompatibleType.V204ToV220));
        versionCompatibleList.add(new VersionCompatibleType("2.3.4", CompatibleType.V220ToV230));
        versionCompatibleList.add(new VersionCompatibleType("2.4.2", CompatibleType.V230ToV240));
        versionCompatibleList.add(new VersionCompatibleType("2.4.4", CompatibleType.V242ToV244));
        versionCompatibleList.add(new VersionCompatibleType("2.4.5", CompatibleType.V244ToV245));
        versionCompatibleList.add(new VersionCompatibleType("2.4.7", CompatibleType.V245ToV247));
        versionCompatibleList.add(new VersionCompatibleType("2.4.8", CompatibleType.V247ToV248));
        versionCompatibleList.add(new VersionCompatibleType("2.5.1", CompatibleType.V248ToV251));
        versionCompatibleList.add(new VersionCompatibleType("2.5.4", CompatibleType.V251ToV254));


    }

    /**
     * @param baseVersion 待兼容的基础版本号，null代表全版本都要兼容
     * @return 当前版本需要升级的列表
     */
    public static List<CompatibleType> getControllerCompatibleTypes(String baseVersion) {
        List<CompatibleType> compatibleTypes = new ArrayList<>();
        // Defaults to size, so a base version below every listed entry yields an empty list; null
        // yields every step.
        int startIndex = versionCompatibleList.size();
        if (baseVersion != null) {
            for (int i = 0; i < versionCompatibleList.size(); i++) {
                VersionCompatibleType versionCompatibleType = versionCompatibleList.get(i);
                // An exact match wins; otherwise the last entry below the base is used, so "2.4.3"
                // starts after "2.4.2".
                if (versionCompatibleType.getVersion().equals(baseVersion)) {
                    //break起始位置
                    startIndex = i;
                    break;
                }
                if (compareVersion(versionCompatibleType.getVersion(), baseVersion) < 0) {
                    startIndex = i;
                }
            }
        }else {
            startIndex=-1;
        }
        // Example: base "2.4.4" matches index 5, so the result is the five steps from V244ToV245
        // to V251ToV254; a base above "2.5.4" yields none.
        for (int i = startIndex + 1; i < versionCompatibleList.size(); i++) {
            compatibleTypes.add(versionCompatibleList.get(i).getCompatibleType());
        }
        return compatibleTypes;
    }

    /**
     * Returns negative, zero or positive like compareTo, not only -1 or 1. Per segment a longer
     * digit string is larger, so "2.10" beats "2.9"; equal lengths compare as text, which for
     * digits matches numeric order.
     */
    private static int compareVersion(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = leadingDigits(x, i);
            String q = leadingDigits(y, i);
            if (p.length() != q.length()) {
                return p.length() < q.length() ? -1 : 1;
            }
            int d = p.compareTo(q);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    /**
     * Missing segments become "", so "2.4" equals "2.4.0"; leading zeros and everything from the
     * first non-digit are dropped, e.g. "07-rc" gives "7" and "0" gives "".
     */
    private static String leadingDigits(String[] parts, int i) {
        if (i >= parts.length) {
            return "";
        }
        return parts[i].trim().replaceAll("(?s)^0*(\\d*).*$", "$1");
    }


    /**
     * Pairs a version with the step that is skipped when the base equals it as a string or
     * compares above it.
     */
    static class VersionCompatibleType {
        private String version;
        private CompatibleType compatibleType;

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public CompatibleType getCompatibleType() {
            return compatibleType;
        }

        public void setCompatibleType(CompatibleType compatibleType) {
            this.compatibleType = compatibleType;
        }

        public VersionCompatibleType(String version, CompatibleType compatibleType) {
            this.version = version;
            this.compatibleType = compatibleType;
        }
    }

}
