/*
 * Keeps discovered APs in two forms: a concurrent map keyed by MAC holding the latest model, and
 * an observable list for display that is changed by tasks queued with Platform.runLater. putAp
 * merges incoming models into the map by status rules while keeping the user's selection, and
 * scheduleAddOrUpdate and scheduleRemove mirror changes into the list. Per-MAC settings are kept
 * alongside, and a one-row list holds an empty placeholder record.
 */
package com.elranex.eap.ui.discoveryutility.store;

import com.elranex.eap.ui.discoveryutility.model.APModel;
import com.elranex.eap.ui.discoveryutility.model.APSetting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class ApRepository {

    private static final Map<String, APModel> apsByMac = new ConcurrentHashMap<String, APModel>();
    /**
     * Remember that this collection is not thread-safe, must modify it using
     * Platform.runLater() method.
     */
    final static ObservableList<APModel> displayAps = FXCollections.observableArrayList();
    /** Store settings for AP which will be used later. */
    private final static Map<String, APSetting> settingsByMac = new ConcurrentHashMap<String, APSetting>();
    /** Holds a single empty placeholder row. */
    private final static ObservableList<APModel> placeholderAps = FXCollections.observableArrayList();

    static {
        initPlaceholders();
    }

    /**
     * Merge rules for a known MAC, checked against the stored model: an adopting update wins
     * unless the stored AP is configuring; otherwise a stored AP whose status is finished is never
     * replaced, and a pending update is dropped once the stored one is no longer pending. For
     * example, stored configuring plus incoming adopting falls to the second branch. Synchronized
     * so these checks and the put do not interleave with removeAp or updateSelection.
     */
    public synchronized static void putAp(String mac, APModel model) {
        if (apsByMac.containsKey(mac)) {
            // Copies the selection onto the incoming model first, so a refreshed model never
            // clears the user's checkbox.
            model.setSelected(apsByMac.get(mac).getSelected());

            // An adopting AP replaces the stored one unless the stored one is configuring.
            if (model.isAdopting() && !getAp(mac).isConfiguring()) {
                apsByMac.put(mac, model);
                // Otherwise update only while the stored AP's status is not finished,
                // and never move its status back to pending.
            } else if (!getAp(mac).isStatusFinished()) {
                if (!getAp(mac).isPending() && model.isPending()) {
                    return;
                }
                apsByMac.put(mac, model);
            }
        } else {
            apsByMac.put(mac, model);
        }
    }

    public synchronized static APModel removeAp(String mac) {
        return apsByMac.remove(mac);
    }

    public synchronized static void updateSelection(APModel apModel) {
        String mac = apModel.getMac();
        if (!apsByMac.containsKey(mac)) {
            return;
        }
        apsByMac.get(mac).setSelected(apModel.getSelected());
    }

    public static Map<String, APModel> getApMap() {
        return apsByMac;
    }

    public static APModel getAp(String mac) {
        return apsByMac.get(mac);
    }

    public static ObservableList<APModel> getPlaceholderAps() {
        return placeholderAps;
    }

    public static ObservableList<APModel> getDisplayAps() {
        return displayAps;
    }

    public static void scheduleAddOrUpdate(APModel apModel) {
        Platform.runLater(new AddOrUpdateTask(apModel));
    }

    public static void scheduleRemove(APModel apModel) {
        Platform.runLater(new RemoveTask(apModel));
    }

    public static void putSetting(String mac, APSetting setting) {
        settingsByMac.put(mac, setting);
    }

    public static void removeSetting(String mac) {
        settingsByMac.remove(mac);
    }

    public static APSetting getSetting(String mac) {
        return settingsByMac.get(mac);
    }

    /**
     * Counts over the map, so APs not yet mirrored into the display list are included.
     */
    public static int countSelected() {
        int selectedNum = 0;
        for (Map.Entry<String, APModel> entry : apsByMac.entrySet()) {
            if (entry.getValue().getSelected()) {
                selectedNum++;
            }
        }
        return selectedNum;
    }

    private static void initPlaceholders() {
        APModel placeholder = new APModel("");
        placeholder.setIp("");
        placeholder.setModel("");
        placeholder.setVersion("");
        placeholder.setStatus("");
        placeholder.setSettingButton("");
        placeholder.setSelected(false);
        placeholderAps.add(placeholder);
    }
}// class ApRepository
