package com.elranex.eap.monitor.cloud.util;

import java.util.Locale;

/**
 * The cloud device id of this controller in the form the controller's own id takes: the search
 * answer to the app carries either the controller id (lower-case hex) or, for a cloud-managed
 * controller, the converted device id in the same field.
 */
public class DeviceIdConverter {

    /**
     * Only static methods, so the class is never instantiated.
     */
    private DeviceIdConverter() {
    }

    /**
     * The device id with its hex digits in lower case (Locale.ROOT, as the controller id is
     * stored); null gives null.
     */
    public static String convert(String deviceId) {
        if (deviceId == null) {
            return null;
        }
        // Trims as well as lower-casing: " AB12 " gives "ab12". Locale.ROOT stops a Turkish
        // default locale from turning 'I' into a dotless 'ı'.
        return deviceId.trim().toLowerCase(Locale.ROOT);
    }
}
