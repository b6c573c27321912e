/*
 * Collects one HTTP response into a FacebookData.ResponseData. The status code is always stored,
 * and the body text only for a 200 response; other codes are logged at debug level.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

import com.elranex.eap.domain.portal.FacebookData;
import com.elranex.eap.util.httpclient.HttpResponseHandler;
import com.elranex.eap.util.httpclient.MkkHttpResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FacebookResponseHandler implements HttpResponseHandler {
    protected static final Logger logger = LoggerFactory.getLogger(FacebookResponseHandler.class);

    /**
     * Read through getResponseData after handleResponse. A later non-200 response keeps the
     * earlier body.
     */
    FacebookData.ResponseData responseData = new FacebookData.ResponseData();

    @Override
    public void handleResponse(MkkHttpResponse response) throws Exception {
        responseData.setResponseCode(response.getStatusCode());
        if(response.isResponse200()){
            String text = response.responseAsString();
            responseData.setResponseBody(text);
        }else {
            logger.debug("responseCode is {}", responseData.getResponseCode());
        }
    }

    public FacebookData.ResponseData getResponseData(){
        return  responseData;
    }

}
