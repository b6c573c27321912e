/*
 * Keeps one shared, thread-safe map from AP key to the latest FileCheckState, and answers
 * questions about it for the upgrade flow and the timeout task. Statuses arrive through
 * setFileStatus and are read per key or for a list of keys while an upgrade waits. Before a
 * tracked run starts, the statuses for that run's keys are removed. Some queries look only at the
 * given keys, but noFileCheckOk and noFileCheckFail scan every stored status, including statuses
 * from other upgrades.
 */
package com.elranex.eap.monitor.monitor.upgrade;

import com.elranex.eap.util.upgrade.UpgradeMessages;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class FileCheckRegistry {

    private static Logger logger = LoggerFactory.getLogger(FileCheckRegistry.class);

    private static ConcurrentHashMap<String, FileCheckState> fileStatuses = new ConcurrentHashMap<>();

    public static ConcurrentHashMap<String, FileCheckState> getFileStatuses() {
        return fileStatuses;
    }

    /**
     * Swaps in a whole new map; references already returned by getFileStatuses still point at the
     * old instance.
     */
    public static void setFileStatuses(ConcurrentHashMap<String, FileCheckState> fileStatuses) {
        FileCheckRegistry.fileStatuses = fileStatuses;
    }

    public static void setFileStatus(String mac, FileCheckState status) {
        fileStatuses.put(mac, status);
    }

    /**
     * A null or empty list does nothing; keys that have no status are passed over by remove.
     */
    public static void removeFileStatuses(List<String> macs) {
        if (!CollectionUtils.isEmpty(macs)) {
            for (String mac : macs) {
                fileStatuses.remove(mac);
            }
        }
    }

    public static void clearFileStatuses() {
        getFileStatuses().clear();
    }

    /**
     * True when every key has a stored status of any kind, so an empty list gives true; the loop
     * stops at the first missing key.
     */
    public static boolean hasAllStatuses(List<String> macs) {
        boolean hasAllNodes = true;
        for (String mac : macs) {
            if (fileStatuses.get(mac) == null) {
                hasAllNodes = false;
                break;
            }
        }
        return hasAllNodes;
    }

    public static boolean isFileCheckOk(String mac) {
        return fileStatuses.get(mac) == FileCheckState.FILE_CHECK_OK;
    }

    /**
     * Iterates a snapshot copy of all stored values, not a key list; an empty map gives true.
     */
    public static boolean noFileCheckOk() {
        List<FileCheckState> fileStatusList = new ArrayList<>(getFileStatuses().values());
        if (!CollectionUtils.isEmpty(fileStatusList)) {
            for (FileCheckState fs : fileStatusList) {
                if (fs == FileCheckState.FILE_CHECK_OK) return false;
            }
        }
        return true;
    }

    public static boolean hasStatus(String mac) {
        return fileStatuses.get(mac) != null;
    }

    /**
     * Counts keys that have any status; a key listed twice is counted twice.
     */
    public static int countStatuses(List<String> macs) {
        int count = 0;
        for (String mac : macs) {
            if (fileStatuses.get(mac) != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Keys without a status are skipped, so the list can be shorter than macs or empty. Three
     * states map to the fixed codes 0, -1 and 50002 with flag false; the remaining state,
     * FILE_SEND_FAIL, uses a null code with flag true.
     */
    public static List<String> buildResultList(List<String> macs) {
        List<String> errorMessages = new ArrayList<>();
        if(!CollectionUtils.isEmpty(macs)){
            for (String mac : macs) {
                FileCheckState fs = fileStatuses.get(mac);
                if (fs != null) {
                    if (fs.equals(FileCheckState.FILE_CHECK_OK)) {
                        errorMessages.add(UpgradeMessages.getUpgradeMessage(Integer.valueOf(0), false, mac));
                    } else if (fs.equals(FileCheckState.FILE_CHECK_FAIL)) {
                        errorMessages.add(UpgradeMessages.getUpgradeMessage(Integer.valueOf(-1), false, mac));
                    } else if (fs.equals(FileCheckState.FILE_SAME_VERSION)) {
                        errorMessages.add(UpgradeMessages.getUpgradeMessage(Integer.valueOf(50002), false, mac));
                    } else {
                        errorMessages.add(UpgradeMessages.getUpgradeMessage(null, true, mac));
                    }
                }
            }
        }

        return errorMessages;
    }

    /**
     * No status yet counts as not sent; every stored state except FILE_SEND_FAIL counts as sent,
     * FILE_CHECK_FAIL included.
     */
    public static boolean isSendOk(String mac) {
        FileCheckState fs = FileCheckRegistry.getFileStatuses().get(mac);
        if(fs == null){
            return false;
        }
        return !fs.equals(FileCheckState.FILE_SEND_FAIL);
    }

    /**
     * Like noFileCheckOk, it checks every stored status across all keys, and it gives true for an
     * empty map.
     */
    public static boolean noFileCheckFail(){
        List<FileCheckState> fileStatusList = new ArrayList<>(getFileStatuses().values());
        if(!CollectionUtils.isEmpty(fileStatusList)){
            for(FileCheckState fs : fileStatusList){
                if(fs == FileCheckState.FILE_CHECK_FAIL)
                    return false;
            }
        }

        return true;
    }
}
