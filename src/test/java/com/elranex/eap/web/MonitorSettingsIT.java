package com.elranex.eap.web;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 7 and 8 over HTTP: the monitoring lists answer with their JSON, an SSID of a WLAN group is
 * added and renamed, the log setting is changed, and an invalid SSID name gets the code's message.
 */
public class MonitorSettingsIT {

    static WebController controller;
    /** A second session of the same user, for the settings pages that are read by GET. */
    static final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    @BeforeClass
    public static void start() throws Exception {
        controller = new WebController();
        controller.configureAndLogIn();
        http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8080/login"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("name=admin&password=adminpass1")).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @AfterClass
    public static void stop() throws Exception {
        controller.stop();
    }

    static String get(String path) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8080" + path)).GET().build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    public void monitoringListsAnswerWithoutAps() throws Exception {
        assertThat(controller.post("/monitor/getGlobalStat"), containsString(
                "{\"connectedAp\":0,\"disconnectAp\":0,\"pendingAp\":0,\"activeGuest\":0,\"activeUser\":0,\"alerts\":0}"));
        assertThat(controller.post("/monitor/getPendingAps"), containsString("[]"));
        for (String list : new String[] {"allAps", "allActiveClients", "allClientHistory", "allAlerts", "allLogs",
                "allClientStats"}) {
            assertThat(list, controller.post("/monitor/" + list, "currentPage", "1", "currentPageSize", "10"),
                    containsString("\"totalRows\":0,\"data\":[]"));
        }
        assertThat(controller.post("/monitor/rastats", "timeStamp", "" + System.currentTimeMillis(), "mode", "days"),
                containsString("[[],[]]"));
        assertThat(controller.post("/monitor/archiveAllAlert"), containsString("Archive all successfully."));
        assertThat(controller.post("/monitor/clientBlock", "clientMac", "AA-BB-CC-DD-EE-01"),
                containsString("Client to block is not exist."));
    }

    @Test
    public void ssidOfTheDefaultWlanGroupIsAddedAndRenamed() throws Exception {
        Matcher wlan = Pattern.compile("\"wlanId\":\"([^\"]+)\"")
                .matcher(controller.post("/globalsetting/wlanList", "band", "2.4GHz"));
        assertTrue(wlan.find());
        String wlanId = wlan.group(1);
        assertThat(saveSsid("", "Office", wlanId), containsString("\"success\":true"));
        String list = ssidList(wlanId);
        Matcher office = Pattern.compile("\"id\":\"([^\"]+)\",\"name\":\"Office\"").matcher(list);
        assertTrue(list, office.find());
        assertThat(list, containsString("\"name\":\"Lab\""));

        assertThat(saveSsid(office.group(1), "Office2", wlanId), containsString("\"success\":true"));
        list = ssidList(wlanId);
        assertThat(list, containsString("\"id\":\"" + office.group(1) + "\",\"name\":\"Office2\""));
        assertThat(list, not(containsString("\"name\":\"Office\"")));
    }

    @Test
    public void anSsidNameOverThirtyTwoCharactersIsRefused() throws Exception {
        String wlanId = "none";
        assertThat(saveSsid("", "123456789012345678901234567890123", wlanId),
                containsString("{\"success\":false,\"message\":\"Length of SSID name is from 1 to 32.\""));
        assertThat(ssidList(wlanId), containsString("\"totalRows\":0"));
    }

    @Test
    public void logSettingIsChangedAndReadBack() throws Exception {
        assertThat(controller.post("/globalsetting/saveLogSetting", "autoMailEnable", "false", "authEnable", "false",
                "serverEnable", "true", "logServerIp", "127.0.0.1", "logServerPort", "5514", "nvramEnable", "true"),
                containsString("\"success\":true"));
        assertThat(get("/globalsetting/getLogSetting"),
                containsString("\"serverEnable\":true,\"logServerIp\":\"127.0.0.1\",\"logServerPort\":5514,\"nvramEnable\":true"));
    }

    private static String saveSsid(String id, String name, String wlanId) throws Exception {
        return controller.post("/globalsetting/saveSsid", "id", id, "name", name, "band", "2.4GHz", "wlanId", wlanId,
                "securityMode", "3", "versionPsk", "2", "encryptionPsk", "3", "wirelessPasswordPsk", "officepass1",
                "updatePeriodPsk", "0", "vlanId", "0", "broadcast", "true", "isolation", "false",
                "accessControlRuleName", "None");
    }

    private static String ssidList(String wlanId) throws Exception {
        return controller.post("/globalsetting/ssidList", "currentPage", "1", "currentPageSize", "10",
                "filters[wlanId]", wlanId);
    }
}
