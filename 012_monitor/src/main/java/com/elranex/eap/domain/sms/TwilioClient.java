package com.elranex.eap.domain.sms;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends text messages through the Twilio REST API (Messages resource) with the account SID and
 * auth token of a portal setting, from its Twilio phone number.
 */
public class TwilioClient {
    private static final Logger logger = LoggerFactory.getLogger(TwilioClient.class);

    /**
     * The Messages resource, with %s for the account; sms.api.url of eap.properties names it. The
     * default is on this machine, where nothing listens.
     */
    static final String DEFAULT_API_URL = "https://127.0.0.1:29444/2010-04-01/Accounts/%s/Messages.json";

    private static final int TIMEOUT_MS = 15000;

    private final String accountSid;
    private final String authToken;
    private final String fromPhoneNumber;

    public TwilioClient(String accountSid, String authToken, String fromPhoneNumber) {
        this.accountSid = accountSid;
        this.authToken = authToken;
        this.fromPhoneNumber = fromPhoneNumber;
    }

    /**
     * Sends one message.
     *
     * @return 0 when Twilio accepted it, its HTTP status when it refused it, -1 when the account
     *         is not set or the request failed.
     */
    public int send(String toPhoneNumber, String message) {
        // authToken is only checked for null, so an empty token still sends. Any failed check
        // returns -1 with no request made.
        if (accountSid == null || accountSid.isEmpty() || authToken == null || fromPhoneNumber == null) {
            logger.warn("Twilio account is not configured");
            return -1;
        }
        RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT_MS)
                .setSocketTimeout(TIMEOUT_MS).build();
        // The URL is read again from eap.properties on every send.
        HttpPost post = new HttpPost(String.format(apiUrl(), accountSid));
        String basic = accountSid + ":" + authToken;
        // Basic auth: the Base64 of "sid:token" in UTF-8.
        post.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(basic.getBytes(StandardCharsets.UTF_8)));
        List<NameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("To", toPhoneNumber));
        form.add(new BasicNameValuePair("From", fromPhoneNumber));
        form.add(new BasicNameValuePair("Body", message));
        post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
        // A new client per message, closed when the block ends; 15 s limits both the connect and
        // each socket read.
        try (CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(config).build()) {
            HttpResponse response = client.execute(post);
            int status = response.getStatusLine().getStatusCode();
            // Reads the body in full so it can be logged on refusal.
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
            // Any 2xx counts as accepted. Other statuses are returned as they are and cannot clash
            // with 0 or -1.
            if (status >= 200 && status < 300) {
                return 0;
            }
            logger.warn("Twilio refused the message to {}: {} {}", toPhoneNumber, status, body);
            return status;
        } catch (IOException e) {
            logger.warn("Failed to send the message to " + toPhoneNumber, e);
            return -1;
        }
    }

    private static String apiUrl() {
        com.elranex.eap.configuration.Configuration config =
                com.elranex.eap.configuration.ConfigurationLoader.load("eap.properties");
        String url = config == null ? null : config.getProperty("sms.api.url");
        // A missing config, missing property or blank value falls back to DEFAULT_API_URL; other
        // values are trimmed.
        return (url == null || url.trim().isEmpty()) ? DEFAULT_API_URL : url.trim();
    }
}
