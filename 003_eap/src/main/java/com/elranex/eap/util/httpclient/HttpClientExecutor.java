package com.elranex.eap.util.httpclient;

import com.elranex.eap.util.InnerErrCode;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One HTTP GET to a URL; the response goes to an {@link HttpResponseHandler}. Subclasses change
 * the method (see {@link HttpClientPostExecutor}).
 */
public class HttpClientExecutor {
	protected static final Logger logger = LoggerFactory.getLogger(HttpClientExecutor.class);

	protected final String url;

	/** Connection timeout in seconds; 0 leaves the client's default. */
	protected int connectionSeconds;

	/** Socket (read) timeout in seconds; 0 leaves the client's default. */
	protected int socketSeconds;

	protected String contentType;

	/** Request parameters as one encoded string, e.g. "a=1&b=2". */
	protected String requestParamsStr;

	public HttpClientExecutor(String url) {
		this.url = url;
	}

	public HttpClientExecutor maxConnectionSeconds(int seconds) {
		this.connectionSeconds = seconds;
		return this;
	}

	public HttpClientExecutor maxSocketSeconds(int seconds) {
		this.socketSeconds = seconds;
		return this;
	}

	public HttpClientExecutor contentType(String contentType) {
		this.contentType = contentType;
		return this;
	}

	public void setRequestParamsStr(String requestParamsStr) {
		this.requestParamsStr = requestParamsStr;
	}

	/**
	 * The GET request; the parameter string, if any, is appended to the URL as its query.
	 */
	protected HttpRequestBase createRequest() {
		String target = url;
		if (requestParamsStr != null && !requestParamsStr.isEmpty()) {
			target = url + (url.contains("?") ? "&" : "?") + requestParamsStr;
		}
		return new HttpGet(target);
	}

	/**
	 * Sends the request and passes the response to the handler. Timeouts, transport failures and
	 * handler exceptions come back as an error code instead of being thrown.
	 */
	public InnerErrCode executeWithHandleTimeout(HttpResponseHandler handler) {
		RequestConfig.Builder config = RequestConfig.custom();
		if (connectionSeconds > 0) {
			// Seconds to ms, e.g. 10 gives 10000. The same value also bounds the wait for a pooled
			// connection.
			config.setConnectTimeout(connectionSeconds * 1000);
			config.setConnectionRequestTimeout(connectionSeconds * 1000);
		}
		if (socketSeconds > 0) {
			config.setSocketTimeout(socketSeconds * 1000);
		}
		HttpRequestBase request = createRequest();
		request.setConfig(config.build());
		if (contentType != null) {
			// setHeader replaces any Content-Type already on the request.
			request.setHeader("Content-Type", contentType);
		}
		// Response and client are closed on every path, the early HANDLE_ERROR return included. A
		// new client is made per call, so no connection is reused.
		try (CloseableHttpClient client = HttpClients.createDefault();
				CloseableHttpResponse response = client.execute(request)) {
			try {
				handler.handleResponse(new MkkHttpResponse(response));
			} catch (Exception e) {
				logger.warn("Failed to handle response of {}: {}", url, e.toString());
				return InnerErrCode.HANDLE_ERROR;
			}
			return InnerErrCode.OK;
		} catch (ConnectTimeoutException e) {
			logger.warn("Connect to {} timed out", url);
			return InnerErrCode.CONNECT_TIMEOUT;
		} catch (SocketTimeoutException e) {
			logger.warn("Read from {} timed out", url);
			return InnerErrCode.SOCKET_TIMEOUT;
		} catch (IOException e) {
			logger.warn("Request to {} failed: {}", url, e.toString());
			return InnerErrCode.NETWORK_ERROR;
		}
	}
}
