package com.elranex.eap.ui.discoveryutility.store;

import com.elranex.eap.i18n.Localizer;
import com.elranex.eap.ui.discoveryutility.config.NettyConfig;
import com.elranex.eap.ui.discoveryutility.model.APModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 *
 * Stores runtime information about discovered AP.
 */
public class ApRegistry {

    /**
     * Keyed by MAC; putting the same MAC again replaces the earlier model.
     */
    private static final Map<String, APModel> apMap = new ConcurrentHashMap<String, APModel>();

    /**
     * Volatile only makes each read or write visible to other threads; a read followed by a set is
     * not atomic.
     */
    private static volatile int progress = 0;
    public static volatile BooleanProperty busy = new SimpleBooleanProperty(false);

    /** Text of the output area. */
    public static final StringProperty outputText = new SimpleStringProperty();
    public static final StringProperty statusText = new SimpleStringProperty();

    /**
     * Held only for callers through getLock; this class never synchronizes on it.
     */
    private final static Object lock = new Object();

    private static final Localizer messages = Localizer.forClass(ApRegistry.class);

    /**
     * Return all discovered AP.
     *
     * @return discovered AP.
     */
    public static Map<String, APModel> getApMap() {
        // Returns the live map, so callers see and can make changes directly.
        return apMap;
    }// getApMap()

    /**
     * Return adopt failed AP.
     *
     * @return adopt failed AP.
     */
    public static List<APModel> getFailedAdopts() {
        List<APModel> models = new ArrayList<APModel>();
        for (Map.Entry<String, APModel> entry : getApMap().entrySet()) {
            if (entry.getValue().isAdoptFailed()) {
                models.add(entry.getValue());
            }
        }
        return models;
    }// getFailedAdopts()

    /**
     * Return macs of failed adopt AP.
     *
     * @return macs of failed adopt AP.
     */
    public static List<String> getFailedAdoptMacs() {
        List<String> macs = new ArrayList<String>();
        for (Map.Entry<String, APModel> entry : getApMap().entrySet()) {
            if (entry.getValue().isAdoptFailed()) {
                macs.add(entry.getKey());
            }
        }
        return macs;
    }// getFailedAdoptMacs()

    /**
     * Put an AP in Map.
     *
     * @param mac AP mac
     * @param apModel AP info
     */
    public static void putAp(String mac, APModel apModel) {
        apMap.put(mac, apModel);
    }// putAp()

    /**
     * Remove an AP from Map.
     *
     * @param mac AP mac
     */
    public static void removeAp(String mac) {
        apMap.remove(mac);
    }// removeAp()

    /**
     * Return AP with specific mac,
     *
     * @param mac AP mac
     *
     * @return AP info
     */
    public static APModel getAp(String mac) {
        return apMap.get(mac);
    }// getAp()

    /**
     * Append specific text to output area.
     *
     * @param text
     */
    public static void appendOutput(String text) {
        // Locks on the property, so concurrent appends are not lost between the read and the
        // write.
        StringBuilder builder = new StringBuilder();
        synchronized (ApRegistry.outputText) {
            // A text of exactly "end" clears the area rather than being appended; null text
            // throws.
            if (text.equals(NettyConfig.END_MARKER)) {
                ApRegistry.outputText.setValue(NettyConfig.EMPTY);
            } else {
                if (ApRegistry.outputText.getValue() != null) {
                    // Lines are joined with "\n", with no leading newline on an empty or null
                    // area. For example, "a" followed by "b" gives "a\nb".
                    builder = ApRegistry.outputText.getValue().equals(NettyConfig.EMPTY) ? builder.append(text)
                            : builder.append(ApRegistry.outputText.getValue()).append("\n").append(text);
                } else {
                    builder.append(text);
                }
                ApRegistry.outputText.setValue(builder.toString());
            }
        }
    }// appendOutput()

    /**
     * Set status bar text.
     *
     * @param text text for status bar
     */
    public static void setStatusText(String text) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(text);

        synchronized (ApRegistry.statusText) {
            // Same "end" convention as appendOutput, so a status of exactly "end" can never be
            // shown.
            if (text.equals(NettyConfig.END_MARKER)) {
                ApRegistry.statusText.setValue(NettyConfig.EMPTY);
            } else {
                ApRegistry.statusText.setValue(buffer.toString());
            }
        }// synchronized
    }// setStatusText()

    /**
     * Log batch config progress to UI.
     *
     * @param message
     */
    public static void logBatchConfig(String template, String message) {
        StringBuilder sb = new StringBuilder();
        sb.append(messages.getMessage("batch.output.config")).append(" ")
        .append(template).append(": ")
        .append(message);
        ApRegistry.appendOutput(sb.toString());
    }// logBatchConfig()


    /**
     * Log batch config progress to UI.
     *
     * @param current
     * @param total
     */
    public static void logProgress(int current, int total) {
        // Print progress to StatusBar
        StringBuilder sb = new StringBuilder();
        // The first number is current - total + 1; for current 10 and total 3 this shows "8/10".
        sb.append(current - total + 1).append("/").append(current);
        ApRegistry.setStatusText(sb.toString());
    }// logProgress()

    /**
     * @return the progress
     */
    public static int getProgress() {
        return progress;
    }

    /**
     * @param progress the progress to set
     */
    public static void setProgress(int progress) {
        ApRegistry.progress = progress;
    }

    /**
     * @return the isBusy
     */
    public static boolean isBusy() {
        return busy.get();
    }

    /**
     * @param isBusy the isBusy to set
     */
    public static void setBusy(boolean isBusy) {
        ApRegistry.busy.set(isBusy);
    }

    public static Object getLock() {
        return lock;
    }
}// class ApRegistry
