package com.elranex.eap.util.http;

/**
 * Receives the response while it is still open; it is closed once handle returns.
 */
public interface HttpResponseHandler {

  void handle(HttpResponse response) throws Exception;
}
