package com.elranex.eap.monitor.cloud.cloudkey.handler;

import net.sf.json.JSONObject;

/**
 * Base interface of CloudKey request handler
 * */
interface RequestHandler {

    /**
     * Tells the caller whether handle may run off the request thread.
     */
    boolean isAsync();

    /**
     * Implementations write "errorCode" and, where relevant, "result" or "msg" into resData
     * instead of returning a value.
     */
    void handle(JSONObject reqJsonObj, JSONObject resData);
}
