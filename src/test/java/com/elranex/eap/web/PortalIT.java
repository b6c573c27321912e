package com.elranex.eap.web;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 11 over HTTP with the AP stand-in (stubs/ap): the wizard's SSID gets a voucher portal, the
 * adopted AP asks about a client and is told it is not authorized; the client, redirected by the
 * AP to /portal/entry, passes with a voucher, the AP is told so and the guest is recorded.
 */
public class PortalIT {

    static final String AP = "AA-BB-CC-DD-EE-01";
    static final String CLIENT = "11-22-33-44-55-66";

    static WebController controller;
    static Process ap;
    static File apLog;
    static String voucher;

    @BeforeClass
    public static void start() throws Exception {
        controller = new WebController();
        controller.configureAndLogIn();
        // the wizard's SSID "Lab" uses a voucher portal
        assertThat(controller.post("/globalsetting/refreshPortalSetting", "portalName", "Guests", "authType", "Voucher",
                "authTimeout", "0", "redirectEnable", "false", "portalTitle", "Welcome", "ssid[]", "Lab"),
                containsString("\"success\":true"));
        assertThat(controller.post("/hotspot/voucher/addVoucher", "note", "it", "type", "0", "quota", "1",
                "duration", "60", "codeLength", "6", "amount", "1"), containsString("\"success\":true"));
        Matcher code = Pattern.compile("\"code\":\"(\\d+)\"")
                .matcher(controller.post("/hotspot/voucher/voucherList", "currentPage", "1", "currentPageSize", "10"));
        assertTrue(code.find());
        voucher = code.group(1);

        apLog = controller.root.resolve("ap.log").toFile();
        ProcessBuilder pb = new ProcessBuilder(controller.root.resolve("stubs/ap").toString(), "--controller",
                "127.0.0.1", "--mac", AP, "--interval", "2", "--inform", "5", "--portal-client", CLIENT,
                "--portal-ssid", "Lab");
        pb.environment().put("EAP_HOME", controller.home.toString());
        ap = pb.redirectErrorStream(true).redirectOutput(apLog).start();
        // adopted as AdoptionIT does
        assertTrue("not pending:\n" + apLogText(),
                waitFor(() -> controller.post("/monitor/getPendingAps").contains("\"mac\":\"" + AP + "\""), 60));
        assertThat(controller.post("/monitor/adoptAp", "apId", AP, "username", "admin", "password", "admin"),
                containsString("\"success\":true"));
        assertTrue("not connected:\n" + apLogText(),
                waitFor(() -> controller.post("/monitor/getApDetail", "apMac", AP).contains("\"status\":1,"), 60));
        // the AP's portal query on connecting is answered: the client is not authorized yet
        assertTrue("portal query not answered:\n" + apLogText(), waitFor(() -> apLogText()
                .contains("portal client " + CLIENT + " on SSID Lab radio 0 not authorized"), 30));
    }

    @AfterClass
    public static void stop() throws Exception {
        if (ap != null) {
            ap.destroy();
            ap.waitFor(10, TimeUnit.SECONDS);
        }
        controller.stop();
    }

    @Test
    public void job11ClientPassesThePortalWithAVoucher() throws Exception {
        HttpClient client = portalClient();
        // the page's setting, from the session that the entry opened
        String page = post(client, "/portal/getPortalPageSetting", "");
        assertThat(page, containsString("\"pageMode\":\"voucher\""));
        assertThat(page, containsString("\"cMac\":\"" + CLIENT + "\""));
        assertThat(post(client, "/portal/auth", "authType=3&voucherCode=" + voucher), containsString("\"errorCode\":0,"));
        // the AP is told through its manage connection, and the guest is recorded with the voucher
        assertTrue("no authorization at the AP:\n" + apLogText(), waitFor(() -> apLogText()
                .contains("portal client " + CLIENT + " on SSID Lab radio 0 authorized until "), 30));
        String guests = controller.post("/hotspot/guest/guestList", "currentPage", "1", "currentPageSize", "10");
        assertThat(guests, containsString("\"clientMac\":\"" + CLIENT + "\""));
        assertThat(guests, containsString("\"voucherCode\":\"" + voucher + "\""));
        assertThat(guests, containsString("\"isValid\":true"));
        assertThat(controller.post("/hotspot/voucher/voucherList", "currentPage", "1", "currentPageSize", "10"),
                containsString("\"used\":1,"));
    }

    @Test
    public void job11WrongVoucherCodeIsRefused() throws Exception {
        HttpClient client = portalClient();
        String wrong = voucher.equals("000000") ? "111111" : "000000";
        assertThat(post(client, "/portal/auth", "authType=3&voucherCode=" + wrong),
                containsString("\"msg\":\"Voucher code is not correct.\""));
    }

    /** A client's session, opened at /portal/entry the way the AP redirects it (colon MACs, as typed by the AP). */
    static HttpClient portalClient() throws Exception {
        HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        get(client, "/portal/entry?cid=" + CLIENT.replace('-', ':').toLowerCase() + "&ap=" + AP.replace('-', ':')
                + "&ssid=Lab&rid=0&t=" + System.currentTimeMillis() / 1000 + "&u="
                + URLEncoder.encode("http://example.org/", "UTF-8"));
        return client;
    }

    static String get(HttpClient client, String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8080" + path)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    static String post(HttpClient client, String path, String form) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8080" + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    static String apLogText() throws Exception {
        return new String(Files.readAllBytes(apLog.toPath()), StandardCharsets.UTF_8);
    }

    static boolean waitFor(Callable<Boolean> check, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            if (check.call()) {
                return true;
            }
            Thread.sleep(500);
        }
        return false;
    }
}
