package com.elranex.eap.util.http;

import org.apache.http.client.methods.RequestBuilder;

/**
 * Same as HttpRequest but sends a POST.
 */
public class HttpPostRequest extends HttpRequest {
  public HttpPostRequest(String url) {
    super(url);
  }

  @Override
  protected RequestBuilder createRequestBuilder() {
    return RequestBuilder.post();
  }
}
