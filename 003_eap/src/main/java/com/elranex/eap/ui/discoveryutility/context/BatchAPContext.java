/*
 * Holds shared static state for one batch run over APs. It keeps a concurrent map of the APs still
 * in progress, keyed by MAC, a total AP count, two boolean JavaFX flags (adopting and setting),
 * and two string properties used as message outlets. Callers add each AP with addAp and remove it
 * with removeAp when its work ends; isBatchSettingFinished turns true once the map is empty.
 * updateOutput and updateProcessing format text and pass it to setOutput and setProcessing, which
 * write the properties while holding that property's monitor. The string "end" clears either
 * outlet.
 */
package com.elranex.eap.ui.discoveryutility.context;

import com.elranex.eap.i18n.Localizer;
import com.elranex.eap.ui.discoveryutility.model.APModel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于批量配置AP的上下文；
 * 包含一个存储正在进行批量配置AP的AP信息映射表（key为ap的mac地址，值为AP信息）；
 * 当映射表中不再有AP信息时，批量配置结束；
 * 可控制出口消息
 */
public class BatchAPContext {
    
    //正在进行批量配置AP的AP映射表
    private static final Map<String, APModel> apMap = new ConcurrentHashMap<>();
    
    //AP总数量
    private static volatile int totalAp = 0;
    
    //批量采用标识
    public static volatile BooleanProperty batchAdopting = new SimpleBooleanProperty(false);
    
    //批量配置标识
    public static volatile BooleanProperty batchSetting = new SimpleBooleanProperty(false);
    
    //消息出口
    public static final StringProperty output = new SimpleStringProperty();
    
    //当前处理对象
    public static final StringProperty processing = new SimpleStringProperty();
    
    //互斥锁
    private static final Object lock = new Object();
    
    //I18N资源处理类
    private final static Localizer messages = Localizer.forClass(BatchAPContext.class);
    
    //日志对象
    private final static Logger logger = LoggerFactory.getLogger(BatchAPContext.class);
    
    /**
     * 获取批量配置ap的映射表
     *
     * @return Map
     */
    public static Map<String, APModel> getApMap() {
        // Returns the shared map itself, not a copy, so any change a caller makes is seen by every
        // other user of this class.
        return apMap;
    }
    
    /**
     * 新增AP到正在批量配置AP的映射表
     *
     * @param mac
     * @param ap
     */
    public static void addAp(String mac, APModel ap) {
        // A second put for the same MAC replaces the earlier model; ConcurrentHashMap rejects a
        // null MAC or model with a NullPointerException.
        apMap.put(mac, ap);
    }
    
    /**
     * 从正在批量配置AP的映射表移除AP
     *
     * @param mac
     */
    public static void removeAp(String mac) {
        apMap.remove(mac);
    }
    
    /**
     * 从正在批量配置AP的映射表获取AP
     *
     * @param mac
     */
    public static APModel getAp(String mac) {
        return apMap.get(mac);
    }
    
    /**
     * 判断是否还有正在配置中的AP
     *
     * @return true : 可以停止批量配置
     */
    public static boolean isBatchSettingFinished() {
        // Also true before any AP was ever added, so an empty map cannot tell "not started" apart
        // from "all done".
        return apMap.isEmpty();
    }
    
    /**
     * 追加一行消息到消息出口；传入"end"时清空消息出口
     *
     * @param str
     */
    public static void setOutput(String str) {
        // str must not be null, because equals is called on it; "end" clears the outlet instead of
        // being appended.
        StringBuilder output1 = new StringBuilder();
        synchronized (output) {
            if (str.equals("end")) {
                output.setValue("");
            } else {
                // Builds old text, newline, new text; e.g. current "A" plus str "B" gives "A\nB",
                // while a null or empty current value gives just "B".
                if (output.getValue() != null) {
                    output1 = output.getValue().equals("")
                            ? output1.append(str)
                            : output1.append(output.getValue()).append("\n").append(str);
                } else {
                    output1.append(str);
                }
                output.setValue(output1.toString());
            }
        }
    }
    
    /**
     * 当前处理对象的处理信息出口；传入"end"时清空
     * <p>
     * 示例：2/5
     *
     * @param str
     */
    public static void setProcessing(String str) {
        // Unlike setOutput, the new text replaces the old value instead of being appended to it.
        StringBuffer output1 = new StringBuffer();
        output1.append(str);
        synchronized (processing) {
            if (str.equals("end")) {
                processing.setValue("");
            } else {
                processing.setValue(output1.toString());
            }
        }
    }
    
    /**
     * 更新出口消息
     * 批量配置的出口消息形为：{批量设置 MAC: 消息}
     *
     * @param mac
     * @param str
     */
    public static void updateOutput(String mac, String str) {
        // With str "ok" and mac "m1" the line becomes the localized prefix followed by " m1: ok";
        // it is then appended through setOutput.
        StringBuilder stringBuilder = new StringBuilder();
        
        //批量配置信息
        stringBuilder.append(messages.getMessage("batch.output.config")).append(" ").append(mac).append(": ").append(str);
        
        setOutput(stringBuilder.toString());
    }
    
    /**
     * 更新当前处理对象的处理信息出口
     * 处理信息为：已处理个数 / 总个数
     *
     * @param length
     * @param current
     */
    public static void updateProcessing(int length, int current) {
        StringBuilder tmp = new StringBuilder();
        // Trace: length 5 and current 4 give remnant 2, so "2/5"; current 1 gives "5/5", and
        // current equal to length gives "1/5".
        int remnant = length - current + 1;
        tmp.append(remnant).append("/").append(length);
        setProcessing(tmp.toString());
    }
    
    /**
     * 获取AP总数量
     *
     * @return int
     */
    public static int getTotalAp() {
        return totalAp;
    }
    
    /**
     * 更新AP总数量
     *
     * @param totalAp
     */
    public static void setTotalAp(int totalAp) {
        // The volatile write is seen by other threads without a lock; nothing here ties this count
        // to the size of the map.
        BatchAPContext.totalAp = totalAp;
    }
    
    /**
     * true:有AP正在被批量采用
     *
     * @return boolean
     */
    public static boolean isBatchAdopting() {
        // Read without taking lock, unlike the batchSetting accessors below.
        return BatchAPContext.batchAdopting.get();
    }
    
    /**
     * 更新批量采用标识
     */
    public static void setBatchAdopting(boolean batchAdopting) {
        BatchAPContext.batchAdopting.set(batchAdopting);
    }
    
    /**
     * true：有AP正在被批量配置
     *
     * @return boolean
     */
    public static boolean isBatchSetting() {
        // The get and set of batchSetting both run under lock, so readers using these two methods
        // see each write in order.
        synchronized (lock) {
            return BatchAPContext.batchSetting.get();
        }
    }
    
    /**
     * 更新批量配置标识
     */
    public static void setBatchSetting(boolean batchSetting) {
        synchronized (lock) {
            BatchAPContext.batchSetting.set(batchSetting);
        }
    }
    
}
