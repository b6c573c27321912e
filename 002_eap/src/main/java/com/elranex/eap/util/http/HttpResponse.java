package com.elranex.eap.util.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps an open response; read it before execute's handler returns.
 */
public class HttpResponse implements Serializable {
  protected static final Logger logger = LoggerFactory.getLogger(HttpResponse.class);
  protected CloseableHttpResponse response;

  public HttpResponse(CloseableHttpResponse response) {
    this.response = response;
  }

  public CloseableHttpResponse getResponse() {
    return response;
  }

  /**
   * Decodes as UTF-8 whatever charset the server declares; a response without an entity throws
   * NullPointerException.
   */
  public String getBody() {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    try {
      this.response.getEntity().writeTo(os);
      return new String(os.toByteArray(), "UTF-8");
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }
  
  /**
   * Returns the last value when a header repeats, or null when it is absent.
   */
  public String getHeader(String key){
	    Header[] headerList = this.response.getHeaders(key);
	    String value = null;
	    for (Header header : headerList) {
	      value = header.getValue();
	      logger.debug("value: {}",value);
	    }
	    return value;
  }

  public boolean isOk() {
    return (this.response.getStatusLine().getStatusCode() == HttpStatus.SC_OK);
  }

  public boolean isNoContent() {
    return (this.response.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT);
  }

  public boolean isTemporaryRedirect() {
    return (this.response.getStatusLine().getStatusCode() == HttpStatus.SC_TEMPORARY_REDIRECT);
  }

  public int getStatusCode() {
    return this.response.getStatusLine().getStatusCode();
  }

}
