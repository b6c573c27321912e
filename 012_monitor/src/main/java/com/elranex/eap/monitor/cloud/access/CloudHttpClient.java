package com.elranex.eap.monitor.cloud.access;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.tplink.eap.cloudsdk.CustomSSLContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTPS client of the cloud account service. Each request is a POST of
 * {"method": action, "params": {...}} to the cloud URL (cloud.server.url of eap.properties) and
 * its answer is the JSON object the cloud sends back. Without that setting the URL is a local
 * address where no cloud service listens, so requests fail with an IOException.
 */
public final class CloudHttpClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(CloudHttpClient.class);

    /**
     * Used when eap.properties names no cloud URL.
     */
    static final String DEFAULT_CLOUD_URL = "https://127.0.0.1:29443/api";

    /**
     * 10 000 ms to connect. After that, at most 30 000 ms of silence are allowed while the answer
     * is read.
     */
    private static final int CONNECT_TIMEOUT_MS = 10 * 1000;

    private static final int SOCKET_TIMEOUT_MS = 30 * 1000;

    /**
     * A single instance, so all callers share one HTTP client and its connections.
     */
    private static final CloudHttpClient INSTANCE = new CloudHttpClient();

    /**
     * Guarded by this object's lock. It is built lazily in client() and dropped by closeClient().
     */
    private CloseableHttpClient httpClient;

    private CloudHttpClient() {
    }

    public static CloudHttpClient getInstance() {
        return INSTANCE;
    }

    /**
     * Sends one action with its parameters.
     *
     * @return the cloud's answer, null when it sends no body
     * @throws IOException when the cloud cannot be reached or its answer is not a JSON object
     */
    public JSONObject post(String action, JSONObject params) throws IOException {
        JSONObject body = new JSONObject();
        body.put("method", action);
        // Null params are sent as an empty object, so the body always has a "params" member.
        body.put("params", params == null ? new JSONObject() : params);
        return send(body);
    }

    /**
     * Asks the cloud for a device id of this software controller.
     *
     * @param requestParams terminal id, application name and version of the controller
     * @param appName the application the id is asked for
     * @param softwareVer the software version the id is asked for
     * @return the cloud's answer, null when it sends no body
     * @throws IOException when the cloud cannot be reached or its answer is not a JSON object
     */
    public JSONObject applyDeviceId(Map<String, String> requestParams, String appName, String softwareVer)
            throws IOException {
        JSONObject params = new JSONObject();
        if (requestParams != null) {
            for (Map.Entry<String, String> entry : requestParams.entrySet()) {
                params.put(entry.getKey(), entry.getValue());
            }
        }
        JSONObject body = new JSONObject();
        // Unlike post, appName and softwareVer sit at the top level beside params, not inside it.
        body.put("method", "applyDeviceId");
        body.put("appName", appName);
        body.put("softwareVer", softwareVer);
        body.put("params", params);
        return send(body);
    }

    /**
     * The device is now bound to an account: the open connections, made for the unbound device,
     * are closed, so the next request starts afresh.
     */
    public synchronized void onDeviceBound() {
        closeClient();
        LOGGER.debug("Device bound, cloud HTTP connections are reset.");
    }

    private JSONObject send(JSONObject body) throws IOException {
        // The URL is looked up for every request rather than held.
        HttpPost post = new HttpPost(cloudUrl());
        post.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
        // Closing the response gives its connection back to the client; without the try block,
        // connections would stay taken.
        try (CloseableHttpResponse response = client().execute(post)) {
            HttpEntity entity = response.getEntity();
            if (entity == null) {
                return null;
            }
            // UTF-8 is used only when the answer names no charset.
            String text = EntityUtils.toString(entity, StandardCharsets.UTF_8);
            // A blank body is treated like no body: null, not an error.
            if (text.trim().isEmpty()) {
                return null;
            }
            try {
                // The HTTP status is not checked, so an error status whose body is a JSON object
                // comes back as a normal answer.
                return JSONObject.fromObject(text);
            } catch (JSONException e) {
                // Wrapped so callers handle a single exception type, IOException, as post and
                // applyDeviceId declare.
                throw new IOException("Cloud answer is not a JSON object (HTTP "
                        + response.getStatusLine().getStatusCode() + ")", e);
            }
        }
    }

    private static String cloudUrl() {
        Configuration config = ConfigurationLoader.load("eap.properties");
        String url = config == null ? null : config.getProperty("cloud.server.url");
        // A missing or blank setting falls back to the default; surrounding spaces are trimmed.
        return (url == null || url.trim().isEmpty()) ? DEFAULT_CLOUD_URL : url.trim();
    }

    /**
     * Synchronized so concurrent first requests build one client, not two.
     */
    private synchronized CloseableHttpClient client() {
        if (httpClient == null) {
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectTimeout(CONNECT_TIMEOUT_MS)
                    .setSocketTimeout(SOCKET_TIMEOUT_MS)
                    .build();
            httpClient = HttpClients.custom()
                    .setDefaultRequestConfig(requestConfig)
                    .setSSLContext(CustomSSLContext.getSSLContext())
                    .build();
        }
        return httpClient;
    }

    /**
     * Only onDeviceBound calls it, with the instance lock held.
     */
    private void closeClient() {
        if (httpClient != null) {
            try {
                httpClient.close();
            } catch (IOException e) {
                LOGGER.debug("Failed to close cloud HTTP client: {}", e.toString());
            }
            // Cleared even when close failed, so the next request builds a new client.
            httpClient = null;
        }
    }
}
