/*
 * Handlers fill a response JSON from a request JSON; isAsync flags each one.
 */
package com.elranex.eap.monitor.cloud.cloudkey.handler;

import org.json.JSONObject;

interface CloudKeyHandler {
    boolean isAsync();
    void handle(JSONObject req, JSONObject res);
}
