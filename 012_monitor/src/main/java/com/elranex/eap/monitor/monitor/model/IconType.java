/*
 * Maps an AP's model name and hardware version to an icon type string. The static block fills
 * iconMap once at class load through addIcon. getIcon looks up the joined key and falls back to
 * WAVE when the pair is unknown.
 */
package com.elranex.eap.monitor.monitor.model;

import java.util.HashMap;
import java.util.Map;

/**
 * @Description 图标的类型
 */
public class IconType {
    public static final String             WAVE              = "Wave";
    public static final String             CLOUD_SQUARE      = "Cloud-Square";
    public static final String             OUTDOOR_OLD       = "Outdoor-Old";
    public static final String             OUTDOOR_NEW       = "Outdoor-New";
    public static final String             N11_UK            = "11n-UK";
    public static final String             AC11_COMPATIBLE   = "11ac-Compatible";
    /**
     * Keys are model and version joined with no separator, so "EAP225" and "3.0" give "EAP2253.0";
     * the map is public, so addIcon after class load writes straight into it.
     */
    public static final Map<String, String> iconMap           = new HashMap<>();

    static {
        addIcon("EAP110", "1.0", CLOUD_SQUARE);
        addIcon("EAP110", "2.0", CLOUD_SQUARE);
        addIcon("EAP110", "1.0/2.0", CLOUD_SQUARE);
        addIcon("EAP110", "4.0", WAVE);
        addIcon("EAP110-Outdoor", "1.0", OUTDOOR_OLD);
        addIcon("EAP110-Outdoor", "3.0", OUTDOOR_NEW);
        addIcon("EAP115", "1.0", CLOUD_SQUARE);
        addIcon("EAP115", "2.0", CLOUD_SQUARE);
        addIcon("EAP115", "1.0/2.0", CLOUD_SQUARE);
        addIcon("EAP115", "4.0", WAVE);
        addIcon("EAP120", "1.0", CLOUD_SQUARE);
        addIcon("EAP115-Wall", "1.0", N11_UK);
        addIcon("EAP220", "1.0", CLOUD_SQUARE);
        addIcon("EAP225", "1.0", CLOUD_SQUARE);
        addIcon("EAP225", "2.0", CLOUD_SQUARE);
        addIcon("EAP225", "1.0/2.0", CLOUD_SQUARE);
        addIcon("EAP225", "3.0", WAVE);
        addIcon("EAP225-Wall", "2.0", AC11_COMPATIBLE);
        addIcon("EAP225-Outdoor", "1.0", OUTDOOR_NEW);
        addIcon("EAP245", "1.0", CLOUD_SQUARE);
        addIcon("EAP245", "3.0", WAVE);
        addIcon("EAP320", "1.0", WAVE);
        addIcon("EAP320", "2.0", WAVE);
        addIcon("EAP320", "1.0/2.0", WAVE);
        addIcon("EAP330", "1.0", WAVE);
        addIcon("EAP330", "2.0", WAVE);
        addIcon("EAP330", "1.0/2.0", WAVE);
    }

    public static void addIcon(String model, String modelVersion, String iconType) {
        iconMap.put(model + modelVersion, iconType);
    }

    public static String getIcon(String model, String modelVersion) {
        // A null model or version becomes the text "null" in the key and matches nothing, so WAVE
        // is returned; an unlisted pair such as "EAP110" with "3.0" gives WAVE as well.
        if (iconMap.containsKey(model + modelVersion)) {
            return iconMap.get(model + modelVersion);
        }
        return WAVE;
    }

}
