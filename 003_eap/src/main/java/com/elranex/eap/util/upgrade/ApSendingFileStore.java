/*
 * Records which APs, by MAC, are currently receiving an upgrade file, in a static concurrent map
 * where only key presence matters. Callers bracket a transfer with startSendingFile and
 * stopSendingFile, and can query one AP or whether any transfer is under way.
 */
package com.elranex.eap.util.upgrade;

import java.util.concurrent.ConcurrentHashMap;

public class ApSendingFileStore {

    private static ConcurrentHashMap<String, Boolean> sendingFileMap = new ConcurrentHashMap<String, Boolean>();

    public static ConcurrentHashMap<String, Boolean> getSendingFileMap() {
        return sendingFileMap;
    }

    public static void setSendingFileMap(ConcurrentHashMap<String, Boolean> sendingFileMap) {
        ApSendingFileStore.sendingFileMap = sendingFileMap;
    }

    public static void startSendingFile(String apMac) {
        sendingFileMap.put(apMac, true);
    }

    public static void stopSendingFile(String apMac) {
        sendingFileMap.remove(apMac);
    }

    public static boolean isSendingFile(String apMac) {
        return sendingFileMap.get(apMac) != null;
    }

    public static void clear() {
        sendingFileMap.clear();
    }

    public static boolean existSendingFileAp() {
        return !sendingFileMap.isEmpty();
    }

    /**
     * Manual check: prints true for the inserted key aaa, then false for the absent bbb.
     */
    public static void main(String[] args) {
        ApSendingFileStore.sendingFileMap.put("aaa", true);
        System.out.println(isSendingFile("aaa"));
        System.out.println(isSendingFile("bbb"));
    }
}
