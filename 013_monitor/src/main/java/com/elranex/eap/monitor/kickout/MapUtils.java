/*
 * Unchecked cast lookup; a mismatched type fails only where the caller uses the value.
 */
package com.elranex.eap.monitor.kickout;

import java.util.Map;

public class MapUtils {

    public static <T> T getValue(Map<String, Object> map, String mapKey) {
        if (map == null || mapKey == null) {
            return null;
        }
        return (T) map.get(mapKey);
    }

}
