package com.elranex.eap.util.model;

import org.apache.commons.lang.StringUtils;

/**
 * Normalises model versions to the "major.minor" form ("V2" and "v2.0" both give "2.0"), alone
 * or inside a "model modelVersion" label.
 */
public class ModelVersionAdjustment {

    /**
     * Returns the model version trimmed, without a leading "v"/"V", with ".0" added when it is a
     * bare major number. Null or blank values are returned as given; the model only names whose
     * version it is.
     */
    public static String adjustModelVersion(String model, String modelVersion) {
        if (StringUtils.isBlank(modelVersion)) {
            return modelVersion;
        }
        String version = modelVersion.trim();
        // The v is dropped only when a digit follows it, so "vX" is kept as it is.
        if (version.length() > 1 && (version.charAt(0) == 'v' || version.charAt(0) == 'V')
                && Character.isDigit(version.charAt(1))) {
            version = version.substring(1);
        }
        // isNumeric accepts digits only, so "2" becomes "2.0" while "2.0" and "2.1" pass
        // unchanged. "V2" ends as "2.0".
        if (StringUtils.isNumeric(version)) {
            version = version + ".0";
        }
        return version;
    }

    /**
     * Adjusts the version part (after the last space) of a "model modelVersion" label; a label
     * without a space is returned trimmed.
     */
    public static String adjustModelModelVersion(String modelModelVersion) {
        if (StringUtils.isBlank(modelModelVersion)) {
            return modelModelVersion;
        }
        String label = modelModelVersion.trim();
        // The last space is the split because a region model can contain spaces. "M1(US) V2" gives
        // "M1(US) 2.0".
        int sep = label.lastIndexOf(' ');
        if (sep < 0) {
            return label;
        }
        String model = label.substring(0, sep).trim();
        return model + " " + adjustModelVersion(model, label.substring(sep + 1));
    }
}
