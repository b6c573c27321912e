package com.elranex.eap.configuration;

import java.util.Properties;

/**
 * The properties of one configuration file, e.g. netty.properties.
 *
 */
public class Configuration {
    /**
     * file of the controller's settings.
     */
    private static final String EAP_PROPERTIES = "eap.properties";

    /**
     * properties read from the file.
     */
    private final Properties properties;

    /**
     * @param properties    properties read from the file.
     */
    public Configuration(Properties properties) {
        this.properties = properties;
    }

    /**
     * value of a key.
     *
     * @param key   key in the file.
     * @return  the value, null if the file has no such key.
     */
    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    /**
     * boolean value of a key.
     *
     * @param key   key in the file.
     * @return  true only if the value is "true", ignoring case; false if the key is missing.
     */
    public boolean getBoolProperty(String key) {
        // A missing key gives null, which parseBoolean reads as false; "yes" or "1" are false too.
        return Boolean.parseBoolean(getProperty(key));
    }

    /**
     * customize flag of the controller build (eap.customize.flag): -1 for a build that is not
     * customized, otherwise region code * 3 + 2.
     *
     * @return  the flag, -1 if the key is missing.
     * @throws NumberFormatException if the value is not a number.
     */
    public Integer getEapCustomizeFlag() {
        String value = getProperty("eap.customize.flag");
        // Example: region code 4 gives 4 * 3 + 2 = 14. Surrounding blanks are trimmed; a value
        // that is not a number throws.
        return value == null ? -1 : Integer.valueOf(value.trim());
    }

    /**
     * @return  the language of the controller (eap.language of eap.properties), e.g. "en".
     */
    public static String getLuangageType() {
        // Goes through ConfigurationLoader on every call, so the cached eap.properties is used
        // once loaded; null when eap.language is missing.
        return ConfigurationLoader.load(EAP_PROPERTIES).getProperty("eap.language");
    }
}
