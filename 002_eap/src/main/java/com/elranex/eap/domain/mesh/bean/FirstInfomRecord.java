/*
 * Keeps a process-wide set of AP MACs in one static HashSet shared by all callers: add records a
 * MAC, remove drops it if present, and isExit reports whether it is there.
 */
package com.elranex.eap.domain.mesh.bean;

import java.util.HashSet;
import java.util.Set;

public class FirstInfomRecord {

    // MACs of the APs recorded as informed
    private static Set<String> meshApMap = new HashSet<String>();

    public static void add(String apMac) {
        meshApMap.add(apMac);
    }

    public static void remove(String apMac) {
        if (meshApMap.contains(apMac)) {
            meshApMap.remove(apMac);
        }
    }

    public static boolean isExit(String apMac) {
        return meshApMap.contains(apMac);
    }
}
