package com.elranex.eap.util.model;

import com.elranex.eap.util.region.CountryCode;

import org.apache.commons.lang.StringUtils;

/**
 * Builds the combined labels stored on an AP: the region model ("model" or "model(region)")
 * and the model-model-version ("regionModel modelVersion", the same "model version" form the
 * rest of the controller writes).
 */
public class ModelModelVersionGenerator {

    /**
     * Returns the model with its customized region appended in brackets, or the model alone
     * when the region is null or has no country name.
     */
    public static String generateRegionModel(String model, Integer customizeRegion) {
        if (customizeRegion == null) {
            return model;
        }
        // A region code with no country name leaves the model alone, through the String overload
        // below.
        return generateRegionModel(model, CountryCode.getCountry(customizeRegion));
    }

    /**
     * Returns "model(region)", or the model alone when the region is blank.
     */
    public static String generateRegionModel(String model, String customRegion) {
        // A null model comes back as null, whatever the region.
        if (model == null || StringUtils.isBlank(customRegion)) {
            return model;
        }
        // For example, "M1" and " US " give "M1(US)".
        return model + "(" + customRegion.trim() + ")";
    }

    /**
     * Returns "regionModel modelVersion"; a blank model version leaves the region model alone.
     */
    public static String generate(String model, String customRegion, String modelVersion) {
        String regionModel = generateRegionModel(model, customRegion);
        if (StringUtils.isBlank(modelVersion)) {
            return regionModel;
        }
        // For example, "M1", "US" and " 2.0" give "M1(US) 2.0".
        return regionModel + " " + modelVersion.trim();
    }
}
