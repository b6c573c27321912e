/*
 * Wraps an Apache HttpClient response with helpers for reading the body, one header value and the
 * status code. The status helpers compare the status line's code against the HttpStatus constants.
 */
package com.elranex.eap.util.httpclient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MkkHttpResponse implements Serializable {
	protected static final Logger logger = LoggerFactory.getLogger(MkkHttpResponse.class);

	protected CloseableHttpResponse httpResponse;

	public MkkHttpResponse(CloseableHttpResponse httpResponse) {
		this.httpResponse = httpResponse;
	}

	public CloseableHttpResponse httpResponse() {
		return this.httpResponse;
	}

	/**
	 * Copies the whole entity into memory and decodes it as UTF-8, whatever charset the response
	 * declares. An IOException is rethrown as IllegalStateException.
	 */
	public String responseAsString() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            httpResponse.getEntity().writeTo(baos);
            return new String(baos.toByteArray(), "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
	}

	public String getHeaderValue(String headName) {
		String value = null;
		Header[] headers = this.httpResponse.getHeaders(headName);
		// When the header repeats, later values overwrite earlier ones. For headers "A: 1" then
		// "A: 2" the result is "2". If the header is absent, the result is null.
		for (Header header : headers) {
			value = header.getValue();
			logger.debug("value: {}", value);
		}

		return value;
	}

	/**
	 * 判断返回状态码是否为200.
	 */
	public boolean isResponse200() {
		int statusCode = this.httpResponse.getStatusLine().getStatusCode();
		return statusCode == HttpStatus.SC_OK;
	}

	public boolean isResponse204() {
		int statusCode = this.httpResponse.getStatusLine().getStatusCode();
		return statusCode == HttpStatus.SC_NO_CONTENT;
	}

	public boolean isResponse307() {
		int statusCode = this.httpResponse.getStatusLine().getStatusCode();
		return statusCode == HttpStatus.SC_TEMPORARY_REDIRECT;
	}

	public int getStatusCode() {
		return this.httpResponse.getStatusLine().getStatusCode();
	}
}
