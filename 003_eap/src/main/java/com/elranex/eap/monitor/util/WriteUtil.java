/*
 * Serializes an object to JSON and returns a script element that passes it to the named function
 * on window.parent.
 */
package com.elranex.eap.monitor.util;

import com.elranex.eap.util.common.JsonUtils;

public class WriteUtil {
    public static String writeResult(Object msg, String functionName) {
        String json = JsonUtils.toJson(msg);
        // keep the payload from closing the script element
        if (json != null) {
            json = json.replace("</", "<\\/");
        }
        // A null JSON result is concatenated as the text null.
        String result = "<script type='text/javascript'>" + "window.parent." + functionName + "(" + json + ");" + "</script>";
        return result;
    }
}
