package com.elranex.eap.util.http;

import com.elranex.eap.util.ResultCode;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLContext;

import net.sf.json.JSONObject;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * Fluent builder for a GET request; subclasses change the method through createRequestBuilder.
 */
public class HttpRequest {
  public static final List<ContentType> TEXT_CONTENT_TYPES =
      Arrays.asList(ContentType.TEXT_PLAIN, ContentType.TEXT_HTML, ContentType.TEXT_XML,
          ContentType.APPLICATION_XML, ContentType.APPLICATION_SVG_XML,
          ContentType.APPLICATION_XHTML_XML, ContentType.APPLICATION_ATOM_XML,
          ContentType.APPLICATION_JSON);
  protected static final Logger logger = LoggerFactory.getLogger(HttpRequest.class);

  protected static final int MILLIS_PER_SECOND = 1000;
  protected static final String HTTPS_SCHEME = "https";
  /**
   * One shared trust manager, used by createSslContext.
   */
  protected static HttpsTrustManager trustManager = new HttpsTrustManager();

  protected String url;
  /**
   * Timeouts are in seconds; 0 is passed on as an infinite wait.
   */
  protected int connectTimeoutSeconds = 0;
  protected int socketTimeoutSeconds = 0;
  protected String contentType;
  protected Map<String, String> params = new HashMap<String, String>();
  protected JSONObject jsonBody = null;
  protected String body = null;
  protected Map<String, String> headers = new HashMap<String, String>();

  public HttpRequest(String url) {
    this.url = url;
  }

  /**
   * The generic return type lets chained calls keep the subclass type without a cast; a wrong
   * target type fails with ClassCastException at the call site.
   */
  public <T extends HttpRequest> T setConnectTimeout(int connectTimeoutSeconds) {
    this.connectTimeoutSeconds = connectTimeoutSeconds;
    return (T) this;
  }

  public <T extends HttpRequest> T setSocketTimeout(int socketTimeoutSeconds) {
    this.socketTimeoutSeconds = socketTimeoutSeconds;
    return (T) this;
  }

  public <T extends HttpRequest> T addParam(String key, String value) {
    params.put(key, value);
    return (T) this;
  }

  public <T extends HttpRequest> T setJsonBody(JSONObject jsonBody) {
    this.jsonBody = jsonBody;
    return (T) this;
  }

  public <T extends HttpRequest> T setBody(String body) {
    this.body = body;
    return (T) this;
  }

  public <T extends HttpRequest> T addHeader(String key, String value) {
    headers.put(key, value);
    return (T) this;
  }

  public <T extends HttpRequest> T setContentType(String contentType) {
    this.contentType = contentType;
    return (T) this;
  }

  /**
   * Builds a fresh client for each call and closes both the response and the client. Timeouts map
   * to CONNECTION_TIMEOUT and other failures, including exceptions thrown by the handler, to
   * HTTP_CLIENT_EXECUTE_ERROR.
   */
  public ResultCode execute(HttpResponseHandler responseHandler) {
    CloseableHttpClient httpClient = null;
    try {
      HttpUriRequest httpRequest = buildRequest();
      applyContentType(httpRequest);
      httpClient = createClient();
      CloseableHttpResponse httpResponse = httpClient.execute(httpRequest);
      try {
        responseHandler.handle(new HttpResponse(httpResponse));
      } finally {
        httpResponse.close();
      }
    } catch (ConnectTimeoutException e) {
      logger.debug("connection timeout, send request to url {} failed", url);
      return ResultCode.CONNECTION_TIMEOUT;
    } catch (SocketTimeoutException e) {
      logger.debug("Socket timeout, send request to url {} failed", url);
      return ResultCode.CONNECTION_TIMEOUT;
    } catch (UnknownHostException e) {
      logger.debug("UnknownHostException, send request to url {} failed", url);
      return ResultCode.HTTP_CLIENT_EXECUTE_ERROR;
    } catch (Exception e) {
      logger.warn(e.toString(), e);
      return ResultCode.HTTP_CLIENT_EXECUTE_ERROR;
    } finally {
      if (httpClient != null) {
        try {
          httpClient.close();
        } catch (IOException e) {
          logger.warn(e.toString(), e);
        }
      }
    }
    return ResultCode.OK;
  }

  /**
   * Retries exactly once, and only after a timeout; the handler may run twice.
   */
  public ResultCode executeWithRetry(HttpResponseHandler responseHandler) {
    ResultCode result = execute(responseHandler);
    if (result.equals(ResultCode.CONNECTION_TIMEOUT)) {
      result = execute(responseHandler);
    }
    return result;
  }

  /**
   * The caller must close the returned response; the client is never closed here.
   */
  protected CloseableHttpResponse executeRaw() throws Exception {
    HttpUriRequest httpRequest = buildRequest();
    applyContentType(httpRequest);
    CloseableHttpClient httpClient = createClient();
    return httpClient.execute(httpRequest);
  }

  private void applyContentType(HttpUriRequest httpRequest) {
    if (!StringUtils.isEmpty(contentType)) {
      httpRequest.setHeader("Content-Type", contentType);
    }
  }

  protected CloseableHttpClient createClient() {
    RequestConfig requestConfig = buildRequestConfig();
    CloseableHttpClient httpClient =
        HttpClients.custom().setDefaultRequestConfig(requestConfig).build();
    return httpClient;
  }

  private RequestConfig buildRequestConfig() {
    // Seconds to milliseconds, for example 5 becomes 5000.
    int connectTimeoutMillis = this.connectTimeoutSeconds * MILLIS_PER_SECOND;
    int socketTimeoutMillis = this.socketTimeoutSeconds * MILLIS_PER_SECOND;
    RequestConfig requestConfig =
        RequestConfig.custom().setSocketTimeout(socketTimeoutMillis)
            .setConnectTimeout(connectTimeoutMillis).build();
    return requestConfig;
  }

  private SSLContext createSslContext() {
    try {
      SSLContext sslContext = SSLContext.getInstance("TLS");
      sslContext.init(null, new HttpsTrustManager[] {trustManager}, null);
      return sslContext;
    } catch (Exception e) {
      throw new IllegalStateException("Create SSLContext error", e);
    }
  }

  protected boolean isHttps() {
    // Checks only the prefix, so any URL starting with "https" counts.
    return this.url.toLowerCase(Locale.ROOT).startsWith(HTTPS_SCHEME);
  }

  private HttpUriRequest buildRequest() {
    RequestBuilder requestBuilder = createRequestBuilder();
    addHeaders(requestBuilder);
    addParameters(requestBuilder);
    // A JSON body is applied first, so a plain body set later replaces it as the entity.
    applyJsonBody(requestBuilder);
    applyBody(requestBuilder);
    requestBuilder.setUri(this.url);
    return requestBuilder.build();
  }

  protected void addParameters(RequestBuilder builder) {
    for (String key : params.keySet()) {
      builder.addParameter(key, params.get(key));
    }
  }

  protected void applyBody(RequestBuilder builder) {
    if (null == body) {
      return;
    }

    StringEntity entity = new StringEntity(body, "utf-8");
    entity.setContentEncoding("UTF-8");
    builder.setEntity(entity);
  }

  protected void applyJsonBody(RequestBuilder builder) {
    if (null == jsonBody) {
      return;
    }
    StringEntity entity = new StringEntity(jsonBody.toString(), "utf-8");
    entity.setContentEncoding("UTF-8");
    entity.setContentType("application/json");
    builder.setEntity(entity);
  }

  protected void addHeaders(RequestBuilder builder) {
    for (String key : headers.keySet()) {
      builder.addHeader(key, headers.get(key));
    }
  }

  protected RequestBuilder createRequestBuilder() {
    return RequestBuilder.get();
  }

}
