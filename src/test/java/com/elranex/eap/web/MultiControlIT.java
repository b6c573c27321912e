package com.elranex.eap.web;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertThat;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 13 over HTTP: JSON requests {method, params} to /web/v1/controller go through the service
 * dispatcher with the logged-in user's permissions; the cloud, which is not reachable here, reads
 * as not connected.
 */
public class MultiControlIT {

    static WebController controller;
    static HttpClient admin;

    @BeforeClass
    public static void start() throws Exception {
        controller = new WebController();
        controller.post("/wizard/c", "userName", "admin", "password", "adminpass1", "email", "admin@example.org",
                "ssidName", "Lab", "ssidPassword", "labpass123", "type", "", "aplist", "");
        admin = logIn("admin", "adminpass1");
    }

    @AfterClass
    public static void stop() throws Exception {
        controller.stop();
    }

    @Test
    public void aReadAndAWriteAreDispatched() throws Exception {
        assertThat(call(admin, "getGlobalStat", "{}"), containsString("\"errorCode\":0"));
        assertThat(call(admin, "getGlobalStat", "{}"), containsString("\"connectedAp\":0"));
        assertThat(call(admin, "setHistoryRetention", "{\"historyRetention\":30}"),
                containsString("\"errorCode\":0"));
        assertThat(call(admin, "getHistoryRetention", "{}"), containsString("\"historyRetention\":30"));
    }

    @Test
    public void anObserverIsRefusedASettingChange() throws Exception {
        Matcher role = Pattern.compile("\"id\":\"(\\w+)\",\"name\":\"observer\"")
                .matcher(call(admin, "getRoleList", "{}"));
        role.find();
        assertThat(call(admin, "addUser", "{\"userName\":\"viewer\",\"password\":\"viewerpass1\",\"roleId\":\""
                + role.group(1) + "\",\"roleName\":\"observer\",\"selectSiteList\":[\"Default\"]}"),
                containsString("\"errorCode\":0"));
        HttpClient viewer = logIn("viewer", "viewerpass1");
        assertThat(call(viewer, "getHistoryRetention", "{}"), containsString("\"errorCode\":0"));
        assertThat(call(viewer, "setHistoryRetention", "{\"historyRetention\":7}"),
                containsString("\"errorCode\":-1005,\"msg\":\"Not permitted operation.\""));
        assertThat(call(admin, "getHistoryRetention", "{}"), not(containsString("\"historyRetention\":7")));
    }

    @Test
    public void theCloudIsNotConnected() throws Exception {
        assertThat(call(admin, "getOnlineStatus", "{}"), containsString("{\"isOnline\":false}"));
        assertThat(call(admin, "checkCloudAccessEnable", "{}"), containsString("{\"enable\":true}"));
        assertThat(controller.logText(), containsString("CloudTaskManager - Cloud tasks are started."));
    }

    /** A client of its own (own cookies), logged in through the login form. */
    private static HttpClient logIn(String name, String password) throws Exception {
        HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        String form = "name=" + URLEncoder.encode(name, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:8080/login"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build();
        assertThat(http.send(request, HttpResponse.BodyHandlers.ofString()).body(),
                containsString("\"success\":true"));
        return http;
    }

    /** POSTs {"method": method, "params": params} to the multi-control API and returns the answer. */
    private static String call(HttpClient http, String method, String params) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:8080/web/v1/controller"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"method\":\"" + method + "\",\"params\":" + params + "}"))
                .build();
        return http.send(request, HttpResponse.BodyHandlers.ofString()).body();
    }
}
