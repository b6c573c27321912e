/*
 * Drives a running controller over HTTP through a WebController that is set up and logged in once
 * for all tests and stopped after them. The tests create hotspot operators and vouchers, then
 * check them by searching the JSON answers for fixed substrings. A second HttpClient with its own
 * CookieManager logs in as an operator, so its API calls run in a session apart from the
 * administrator's. The schedule tests check the cron stored for a daily reboot and the refusal of
 * a weekly one with no day. All tests share one controller's data, so each test uses its own
 * operator name.
 */
package com.elranex.eap.web;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertThat;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Over HTTP: hotspot operator and voucher, an operator's multi-control API, reboot schedule.
 */
public class HotspotScheduleIT {

    /**
     * Shared by all tests; start creates it and stop shuts it down, so data made by one test is
     * still there in the next.
     */
    static WebController controller;

    @BeforeClass
    public static void start() throws Exception {
        controller = new WebController();
        controller.configureAndLogIn();
    }

    @AfterClass
    public static void stop() throws Exception {
        controller.stop();
    }

    @Test
    public void operatorAndVoucherAreCreatedAndListed() throws Exception {
        // Form fields are passed as name/value pairs, and the operator is given the Default site
        // through the selectedSites[] field.
        assertThat(controller.post("/hotspot/operator/addOper", "name", "desk1", "password", "deskpass1", "note", "front desk",
                "selectedSites[]", "Default"), containsString("\"success\":true"));
        assertThat(controller.post("/hotspot/operator/operList", "currentPage", "1", "currentPageSize", "10"),
                containsString("\"name\":\"desk1\""));
        // Amount 2 asks for two vouchers, which voucherList below counts as totalRows 2.
        assertThat(controller.post("/hotspot/voucher/addVoucher", "note", "lobby", "type", "1", "quota", "0", "duration", "60",
                "codeLength", "6", "amount", "2"), containsString("Add vouchers successfully."));
        String vouchers = controller.post("/hotspot/voucher/voucherList", "currentPage", "1", "currentPageSize", "10");
        assertThat(vouchers, containsString("\"totalRows\":2"));
        assertThat(vouchers, containsString("\"note\":\"lobby\""));
    }

    @Test
    public void anOperatorCallsTheMethodsOfItsRoleAtTheHotspotApi() throws Exception {
        assertThat(controller.post("/hotspot/operator/addOper", "name", "desk2", "password", "deskpass2", "note", "",
                "selectedSites[]", "Default"), containsString("\"success\":true"));
        // A separate client with its own cookie store keeps the operator's login session apart
        // from the administrator session held by controller.
        HttpClient operator = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        assertThat(send(operator, "/hotspot/login", "application/x-www-form-urlencoded", "name=desk2&password=deskpass2"),
                containsString("\"success\":true"));
        // The JSON API takes a method name and its params in one body, and errorCode 0 is the
        // answer the test accepts as success.
        String api = "/web/v1/hotspot", json = "application/json";
        assertThat(send(operator, api, json, "{\"method\":\"addVoucher\",\"params\":{\"note\":\"desk2\",\"type\":0,"
                + "\"quota\":1,\"duration\":60,\"codeLength\":6,\"amount\":1}}"), containsString("\"errorCode\":0"));
        assertThat(send(operator, api, json, "{\"method\":\"getGridVouchers\",\"params\":{\"currentPage\":1,"
                + "\"currentPageSize\":10}}"), containsString("\"note\":\"desk2\""));
        // Voucher methods pass for this operator, but saveOperator is refused with that message,
        // so the role decides which methods the API allows.
        assertThat(send(operator, api, json, "{\"method\":\"saveOperator\",\"params\":{\"name\":\"desk3\","
                + "\"password\":\"deskpass3\",\"selectedSites\":[]}}"), containsString("\"msg\":\"Not permitted operation.\""));
    }

    @Test
    public void rebootScheduleIsStoredWithItsCron() throws Exception {
        // A Daily timing at 3:30 is stored as the six-field cron 0 30 3 * * ?, meaning second 0,
        // minute 30, hour 3, every day of the month, every month, no fixed weekday.
        assertThat(controller.post("/schedule/addRebootSchedule", "scheduleName", "nightly", "scheduleType", "Reboot", "enable",
                "true", "scheduleTime.timingType", "Daily", "scheduleTime.startTime.hour", "3",
                "scheduleTime.startTime.minute", "30"), containsString("\"scheduleCron\":\"0 30 3 * * ?\""));
        String list = controller.post("/schedule/getSchedules", "currentPage", "1", "currentPageSize", "10");
        assertThat(list, containsString("\"scheduleName\":\"nightly\""));
        assertThat(list, containsString("\"enable\":true"));
    }

    @Test
    public void weeklyScheduleWithoutADayIsRefused() throws Exception {
        // Weekly with no day fields set is refused with this message rather than stored.
        assertThat(controller.post("/schedule/addRebootSchedule", "scheduleName", "weekly", "scheduleType", "Reboot", "enable",
                "true", "scheduleTime.timingType", "Weekly"), containsString("Please select at least one day of the week."));
    }

    /** POSTs the body in the client's own session. */
    private static String send(HttpClient client, String path, String type, String body) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8080" + path)).header("Content-Type", type)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }
}
