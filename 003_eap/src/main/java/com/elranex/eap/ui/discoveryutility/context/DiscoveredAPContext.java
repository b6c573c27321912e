/*
 * Stores the APs found on the network in three places: a concurrent MAC-keyed map that merges each
 * new report into the existing entry, an observable list that the discovery table shows, and a
 * MAC-keyed map of per-AP settings. The synchronized methods update the map on the caller's
 * thread. Changes to the list are posted to the JavaFX application thread with Platform.runLater,
 * so they take effect later, in the order they were posted. A placeholder list is built once when
 * the class loads. It holds one row whose fields are all empty strings, and the table shows it
 * when there is nothing else to display.
 */
package com.elranex.eap.ui.discoveryutility.context;

import com.elranex.eap.ui.discoveryutility.model.APModel;
import com.elranex.eap.ui.discoveryutility.model.APSetting;

import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * 保存发现的AP信息
 */
public class DiscoveredAPContext {
    
    //key: mac; value: AP信息
    private static final Map<String, APModel> apMap = new ConcurrentHashMap<>();
    
    //发现的AP列表
    private static final ObservableList<APModel> apList = FXCollections.observableArrayList();
    
    //key: mac; value: ap配置信息
    private static final Map<String, APSetting> settingMap = new ConcurrentHashMap<>();
    
    /**
     * The row in this list has an empty MAC, which is how the table code tells it apart from a
     * real AP.
     */
    private static final ObservableList<APModel> nullList = FXCollections.observableArrayList();
    
    //初始化空列表
    static {
        // Runs once when the class loads, so getNullList never returns an empty list.
        initNullList();
    }
    
    /**
     * 新增AP到发现AP的映射表
     *
     * @param mac
     * @param ap
     */
    public static synchronized void addAp(String mac, APModel ap) {
        // 若存在
        if (apMap.containsKey(mac)) {
            // The user's check-box choice is carried over to the new report, so rediscovering an
            // AP does not clear its selection.
            boolean selected = apMap.get(mac).getSelected();
            ap.setSelected(selected);
            
            // An adopting report always replaces the entry. Otherwise it replaces the entry only
            // while the stored AP is not finished, and not when a pending report would overwrite a
            // stored AP that is not pending. A finished entry keeps its old model, although the
            // new model's selected flag has already been set.
            if (ap.isAdopting()) {
                apMap.put(mac, ap);
                // 没有采完
            } else if (!getAp(mac).isStatusFinished()) {
                // 退出，原状态不为pending，现在检测到pending，不更新
                if (!getAp(mac).isPending() && ap.isPending()) {
                    return;
                }
                
                apMap.put(mac, ap);
            }
            
            // 不存在
        } else {
            // A MAC seen for the first time is stored as given, with its own selected flag.
            apMap.put(mac, ap);
        }
    }
    
    /**
     * 从发现AP的映射表移除AP
     *
     * @param mac
     * @return apModel
     */
    public static synchronized APModel removeAp(String mac) {
        // Returns the removed model, or null when the MAC was not present; the list and the
        // settings map are left unchanged.
        return apMap.remove(mac);
    }
    
    /**
     * 更新选定选项
     *
     * @param ap
     */
    public static synchronized void updateSelected(APModel ap) {
        // An unknown MAC is ignored. For a known MAC, only the selected flag is copied onto the
        // stored model, and the stored model is kept.
        String mac = ap.getMac();
        if (!apMap.containsKey(mac)) {
            return;
        }
        APModel apModel1 = apMap.get(mac);
        apModel1.setSelected(ap.getSelected());
    }
    
    /**
     * 获取发现的AP映射表
     *
     * @return Map
     */
    public static Map<String, APModel> getApMap() {
        // Returns the live map; iterating it is weakly consistent while other threads add or
        // remove entries.
        return apMap;
    }
    
    /**
     * 获取发现映射表中的ap
     *
     * @param mac
     * @return apModel
     */
    public static APModel getAp(String mac) {
        return apMap.get(mac);
    }
    
    public static ObservableList<APModel> getNullList() {
        return nullList;
    }
    
    /**
     * 获取发现的AP列表
     *
     * @return apList
     */
    public static ObservableList<APModel> getApList() {
        return apList;
    }
    
    /**
     * 新增或更新发现的apList中的AP
     *
     * @param apModel
     */
    public static void saveOrUpdateApToList(APModel apModel) {
        
        // The ObservableList is edited on the FX thread. A row with the same MAC is replaced where
        // it stands, which keeps its position in the table; with no match, the model is appended
        // at the end.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                ListIterator<APModel> iterator = apList.listIterator();
                while (iterator.hasNext()) {
                    APModel ap = iterator.next();
                    if (ap.getMac().equals(apModel.getMac())) {
                        iterator.set(apModel);
                        return;
                    }
                }
                apList.add(apModel);
            }
        });
        
    }
    
    /**
     * 从发现的apList中移除AP
     *
     * @param apModel
     */
    public static void removeApFromList(APModel apModel) {
        
        // Removes only the first row whose MAC matches, also on the FX thread; if nothing matches,
        // the list is left unchanged.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                Iterator<APModel> iterator = apList.iterator();
                while (iterator.hasNext()) {
                    APModel ap = iterator.next();
                    if (ap.getMac().equals(apModel.getMac())) {
                        iterator.remove();
                        return;
                    }
                }
            }
        });
        
    }
    
    /**
     * 保存ap配置信息
     *
     * @param mac
     * @param apSetting
     */
    public static void saveSetting(String mac, APSetting apSetting) {
        // The settings map is separate from the AP map, so removing an AP does not drop its stored
        // setting.
        settingMap.put(mac, apSetting);
    }
    
    /**
     * 剔除ap配置信息
     *
     * @param mac
     */
    public static void removeSetting(String mac) {
        settingMap.remove(mac);
    }
    
    /**
     * 获取ap配置信息
     *
     * @param mac
     * @return apSetting
     */
    public static APSetting getSetting(String mac) {
        return settingMap.get(mac);
    }
    
    /**
     * 获取被选中的AP数量
     *
     * @return int
     */
    public static int getSelectedApNum() {
        // Counts selected APs over the whole discovered map, not only the rows the current search
        // filter shows.
        int selectedApNum = 0;
        for (Map.Entry<String, APModel> entry : apMap.entrySet()) {
            APModel ap = entry.getValue();
            if (ap.getSelected()) {
                selectedApNum += 1;
            }
        }
        return selectedApNum;
    }
    
    //初始化空列表
    private static void initNullList() {
        // The empty MAC marks this row as the placeholder for the table code's checks.
        APModel apNull = new APModel("");
        apNull.setIp("");
        apNull.setModel("");
        apNull.setVersion("");
        apNull.setStatus("");
        apNull.setSettingButton("");
        apNull.setSelected(false);
        nullList.add(apNull);
    }
}
