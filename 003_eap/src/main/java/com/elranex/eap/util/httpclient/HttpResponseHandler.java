/*
 * Callback that receives a wrapped HTTP response.
 */
package com.elranex.eap.util.httpclient;

public interface HttpResponseHandler {

	public void handleResponse(MkkHttpResponse response) throws Exception;
}
