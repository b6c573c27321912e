/*
 * Collects the outcome of one HTTP call into a FacebookData.ResponseData. handleResponse always
 * records the status code and stores the body only when the response is successful. The caller
 * reads the result through getResponseData afterwards.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

import com.elranex.eap.domain.portal.FacebookData;
import com.elranex.eap.util.http.ResponseCallback;
import com.elranex.eap.util.http.HttpResponse2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FacebookResponseHandler implements ResponseCallback {
    protected static final Logger LOGGER = LoggerFactory.getLogger(FacebookResponseHandler.class);
    /**
     * There is one result object per handler. A failed response does not touch the body, and a
     * later call overwrites the stored code.
     */
    FacebookData.ResponseData responseData = new FacebookData.ResponseData();

    @Override
    public void handleResponse(HttpResponse2 httpResponse2) throws Exception {
        responseData.setResponseCode(httpResponse2.getResponseCode());
        if (httpResponse2.isSuccessful()) {
            String body = httpResponse2.getBody();
            responseData.setResponseBody(body);
        } else {
            LOGGER.debug("responseCode is {}", responseData.getResponseCode());
        }
    }

    public FacebookData.ResponseData getResponseData() {
        return responseData;
    }
}
