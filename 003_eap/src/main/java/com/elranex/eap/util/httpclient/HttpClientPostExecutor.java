package com.elranex.eap.util.httpclient;

import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;

/**
 * HTTP POST variant of {@link HttpClientExecutor}: the parameter string is sent as the body.
 */
public class HttpClientPostExecutor extends HttpClientExecutor {

	public HttpClientPostExecutor(String url) {
		super(url);
	}

	@Override
	protected HttpRequestBase createRequest() {
		HttpPost post = new HttpPost(url);
		// Only null is skipped: an empty parameter string still goes as an empty UTF-8 body,
		// whereas GET then adds no query.
		if (requestParamsStr != null) {
			post.setEntity(new StringEntity(requestParamsStr, StandardCharsets.UTF_8));
		}
		return post;
	}
}
