/*
 * Integration tests that drive a running controller over HTTP together with the stubs/ap and
 * stubs/facebook processes and check the portal's behaviour for each auth type. The @BeforeClass
 * method configures a voucher portal, creates one voucher, logs in a second admin session, starts
 * the AP process and waits for it to be adopted; the static fields it fills are shared by every
 * test. Tests that go through the portal first call usePortal to set the auth type they need, so
 * they do not rely on the order JUnit runs them in. Success is judged by polling the AP's log file
 * for an authorization line and by reading the controller's guest list.
 */
package com.elranex.eap.web;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.startsWith;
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
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Over HTTP with the AP stand-in (stubs/ap): the wizard's SSID gets a voucher portal, the
 * adopted AP asks about a client and is told it is not authorized; the client, redirected by the
 * AP to /portal/entry, passes with a voucher, the AP is told so and the guest is recorded. The same
 * portal is then switched to the other types (no authentication, simple password, local user,
 * external portal server, Facebook through stubs/facebook), each passed by a client of its own.
 * Also local users (through the hotspot web API) and guests.
 */
public class PortalIT {

    /**
     * Dash form as the controller lists it; portalEntry rewrites it with colons, e.g.
     * "AA:BB:CC:DD:EE:01", when it plays the AP's redirect.
     */
    static final String AP = "AA-BB-CC-DD-EE-01";
    /**
     * Client the AP process is started with and the voucher tests use; most other tests pass their
     * own MAC so their log lines and guest records can be told apart.
     */
    static final String CLIENT = "11-22-33-44-55-66";

    /**
     * Set once in start() and used by the helpers for the admin's form posts, the file root and
     * the controller home.
     */
    static WebController controller;
    static Process ap;
    static File apLog;
    /**
     * Code of the single voucher made in start(); the voucher tests read it and the test that
     * expects a refusal picks a code that differs from it.
     */
    static String voucher;
    /**
     * Id of the first entry in the portal list, sent by usePortal so each update names that same
     * portal.
     */
    static String portalId;
    /**
     * Own CookieManager, so its login cookie is kept apart from the controller helper's session
     * and from any portal client.
     */
    static HttpClient admin;

    @BeforeClass
    public static void start() throws Exception {
        // The portal, its SSID and the voucher are set up before the AP process starts, so its
        // first portal query already meets a voucher portal on "Lab".
        controller = new WebController();
        controller.configureAndLogIn();
        // the wizard's SSID "Lab" uses a voucher portal
        assertThat(controller.post("/globalsetting/refreshPortalSetting", "portalName", "Guests", "authType", "Voucher",
                "authTimeout", "0", "redirectEnable", "false", "portalTitle", "Welcome", "ssid[]", "Lab"),
                containsString("\"success\":true"));
        assertThat(controller.post("/hotspot/voucher/addVoucher", "note", "it", "type", "0", "quota", "1",
                "duration", "60", "codeLength", "6", "amount", "1"), containsString("\"success\":true"));
        // Takes the first run of digits found as "code" in the first page of the voucher list; one
        // voucher was just made, with codeLength 6.
        Matcher code = Pattern.compile("\"code\":\"(\\d+)\"")
                .matcher(controller.post("/hotspot/voucher/voucherList", "currentPage", "1", "currentPageSize", "10"));
        assertTrue(code.find());
        voucher = code.group(1);
        Matcher id = Pattern.compile("\"id\":\"(\\w+)\"").matcher(
                controller.post("/globalsetting/getPortalSettingList", "currentPage", "1", "currentPageSize", "10"));
        assertTrue(id.find());
        portalId = id.group(1);
        // a second session of the admin for the hotspot web API (JSON)
        admin = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        assertThat(post(admin, "/login", "name=admin&password=adminpass1"), containsString("\"success\":true"));

        // Standard error is merged into this file, so every failure message that quotes
        // apLogText() shows all the process printed.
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
        // Null when start() failed before the process was launched; the wait of up to 10 seconds
        // lets it exit before the controller goes down.
        if (ap != null) {
            ap.destroy();
            ap.waitFor(10, TimeUnit.SECONDS);
        }
        controller.stop();
    }

    @Test
    public void clientPassesThePortalWithAVoucher() throws Exception {
        usePortal("authType", "Voucher");
        HttpClient client = portalClient();
        // the page's setting, from the session that the entry opened
        String page = post(client, "/portal/getPortalPageSetting", "");
        assertThat(page, containsString("\"pageMode\":\"voucher\""));
        assertThat(page, containsString("\"cMac\":\"" + CLIENT + "\""));
        // authType=3 with the code from start(); errorCode 0 is the success answer the other
        // portal tests also look for.
        assertThat(post(client, "/portal/auth", "authType=3&voucherCode=" + voucher), containsString("\"errorCode\":0,"));
        // the AP is told through its manage connection, and the guest is recorded with the voucher
        assertTrue("no authorization at the AP:\n" + apLogText(), waitFor(() -> apLogText()
                .contains("portal client " + CLIENT + " on SSID Lab radio 0 authorized until "), 30));
        String guests = controller.post("/hotspot/guest/guestList", "currentPage", "1", "currentPageSize", "10");
        assertThat(guests, containsString("\"clientMac\":\"" + CLIENT + "\""));
        assertThat(guests, containsString("\"voucherCode\":\"" + voucher + "\""));
        assertThat(guests, containsString("\"isValid\":true"));
        // The voucher was made with quota 1, and this client's login is expected to show up as
        // "used":1.
        assertThat(controller.post("/hotspot/voucher/voucherList", "currentPage", "1", "currentPageSize", "10"),
                containsString("\"used\":1,"));
    }

    @Test
    public void wrongVoucherCodeIsRefused() throws Exception {
        usePortal("authType", "Voucher");
        HttpClient client = portalClient();
        // Any code but the real one will do; the branch only covers the case where the made code
        // happens to be "000000".
        String wrong = voucher.equals("000000") ? "111111" : "000000";
        assertThat(post(client, "/portal/auth", "authType=3&voucherCode=" + wrong),
                containsString("\"msg\":\"Voucher code is not correct.\""));
    }

    @Test
    public void clientPassesWithoutAuthentication() throws Exception {
        usePortal("authType", "No Authentication");
        String mac = "11-22-33-44-55-70";
        HttpClient client = portalClient(mac);
        assertThat(post(client, "/portal/auth", "authType=0"), containsString("\"errorCode\":0,"));
        assertAuthorized(mac, 0);
    }

    @Test
    public void clientPassesWithTheSimplePassword() throws Exception {
        usePortal("authType", "Simple Password", "password", "guestpass1");
        String mac = "11-22-33-44-55-71";
        HttpClient client = portalClient(mac);
        assertThat(post(client, "/portal/auth", "authType=1&simplePassword=guestpass1"),
                containsString("\"errorCode\":0,"));
        assertAuthorized(mac, 1);
    }

    @Test
    public void clientPassesAsALocalUser() throws Exception {
        // The user must exist before the portal is switched to Local User, because the login below
        // uses its name and password.
        assertThat(hotspot("{\"method\":\"saveLocalUser\",\"params\":{\"userName\":\"carol\",\"password\":\"carolpass1\","
                + "\"status\":true,\"macType\":0,\"maximumUsers\":1}}"), containsString("\"errorCode\":0,"));
        usePortal("authType", "Local User");
        String mac = "11-22-33-44-55-72";
        HttpClient client = portalClient(mac);
        assertThat(post(client, "/portal/getPortalPageSetting", ""), containsString("\"pageMode\":\"password\""));
        assertThat(post(client, "/portal/auth", "authType=5&username=carol&password=carolpass1"),
                containsString("\"errorCode\":0,"));
        assertAuthorized(mac, 5);
        // the user's login is counted
        assertThat(hotspot("{\"method\":\"getGridLocalUsers\",\"params\":{\"currentPage\":1,\"currentPageSize\":10,"
                + "\"searchKey\":\"carol\"}}"), containsString("\"used\":1,"));
    }

    @Test
    public void externalPortalServerAuthorizesTheClient() throws Exception {
        usePortal("authType", "External Portal Server", "externalPortalServer", "127.0.0.1:9999/guest");
        String mac = "11-22-33-44-55-73";
        // the entry sends the client on to the external server, which then tells the controller
        String location = portalEntry(HttpClient.newHttpClient(), mac).headers().firstValue("Location").orElse("");
        // The Location repeats the client in dash form, though the entry sent it with colons, then
        // the AP, SSID and radio, and ends with a time.
        assertThat(location, containsString("http://127.0.0.1:9999/guest?cid=" + mac + "&ap=" + AP + "&ssid=Lab&rid=0&t="));
        // The server's callback is played by posting that same query string, everything after '?',
        // plus time=3600, to the controller's external portal endpoint; the result is then checked
        // as auth type 4.
        assertThat(post(HttpClient.newHttpClient(), "/extportal/Default/auth",
                location.substring(location.indexOf('?') + 1) + "&time=3600"), containsString("\"success\":true"));
        assertAuthorized(mac, 4);
    }

    @Test
    public void radiusPortalPageSendsTheGuestToTheAp() throws Exception {
        // The field names, odd spellings included, are sent as the form expects them.
        usePortal("authType", "External RADIUS Server", "radiusServerIp", "127.0.0.1", "port", "1812",
                "radiusPassword", "radiussecret", "customizatoion", "0");
        HttpClient client = portalClient("11-22-33-44-55-75");
        // the page takes name and password for the AP, which asks the RADIUS server itself
        String page = post(client, "/portal/getPortalPageSetting", "");
        assertThat(page, containsString("\"pageMode\":\"password\""));
        assertThat(page, containsString("\"radiusServerIp\":\"127.0.0.1\""));
        assertThat(page, containsString("\"authType\":2"));
        // The assertion holds that /portal/auth itself refuses type 2, which matches the page
        // handing name and password to the AP.
        assertThat(post(client, "/portal/auth", "authType=2&username=alice&password=wonderland"),
                containsString("\"msg\":\"Invalid Auth Type.\""));
    }

    @Test
    public void facebookLoginAuthorizesTheClient() throws Exception {
        ProcessBuilder pb = new ProcessBuilder(controller.root.resolve("stubs/facebook").toString(), "--port", "8099");
        pb.environment().put("EAP_HOME", controller.home.toString());
        Process facebook = pb.redirectErrorStream(true).redirectOutput(controller.root.resolve("facebook.log").toFile())
                .start();
        try {
            // Waits until the process has written "listening" before the gateway is registered
            // with it.
            assertTrue(waitFor(() -> text("facebook.log").contains("listening"), 30));
            // the gateway is registered with (the stand-in of) Facebook, its id and secret go to the portal
            String gateway = post(admin, "/web/v1/controller", "{\"method\":\"facebookWiFiConfig\",\"params\":{}}",
                    "application/json");
            // Both groups are needed: the id goes to the portal as gwId and later appears in the
            // process's log line checked below.
            Matcher gw = Pattern.compile("\"id\":\"(\\w+)\",\"secret\":\"(\\w+)\"").matcher(gateway);
            assertTrue(gateway, gw.find());
            usePortal("authType", "Facebook", "gwId", gw.group(1), "gwSecret", gw.group(2));
            String mac = "11-22-33-44-55-74";
            // A cookie-keeping client, so the session opened at the entry is still known on the
            // hops back to the controller.
            HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
            // the browser follows the redirects: Facebook's login, the controller's check of the token,
            // Facebook's portal page, the controller's continue page, the page first asked for
            HttpResponse<String> answer = portalEntry(client, mac);
            // At most six redirects are followed by hand; the loop stops early on any answer that
            // is not 302, or when Location points at the page first asked for, which nothing here
            // serves.
            for (int hop = 0; hop < 6 && answer.statusCode() == 302; hop++) {
                String next = answer.headers().firstValue("Location").get();
                if (next.startsWith("http://example.org")) {
                    break;
                }
                answer = client.send(HttpRequest.newBuilder(URI.create(next)).build(), HttpResponse.BodyHandlers.ofString());
            }
            // The final page is found in the Location header, or in the body when the last answer
            // carries no Location.
            assertThat(answer.headers().firstValue("Location").orElse(answer.body()), containsString("http://example.org/"));
            assertThat(text("facebook.log"), containsString("of gateway " + gw.group(1) + " valid"));
            assertAuthorized(mac, 7);
        } finally {
            facebook.destroy();
            facebook.waitFor(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void facebookEntrySendsAClientWithALongOriginalUrlToTheLogin() throws Exception {
        // Only the entry's own 302 is checked, so the stubs/facebook process need not be running
        // for this test.
        usePortal("authType", "Facebook", "gwId", "1234", "gwSecret", "labsecret");
        // the client's MAC and this URL make a token of more than one line of 76 base64 characters
        HttpResponse<String> answer = portalEntry(HttpClient.newHttpClient(), "11-22-33-44-55-76",
                "http://example.org/news/today/a-longer-page.html");
        assertThat(answer.statusCode() + " " + answer.headers().firstValue("Location").orElse(""),
                containsString("302 http://127.0.0.1:8099/wifiauth/login/?gw_id=1234&redirect_url="));
    }

    @Test
    public void localUsersAreAddedListedEditedAndDeleted() throws Exception {
        assertThat(hotspot("{\"method\":\"saveLocalUser\",\"params\":{\"userName\":\"dave\",\"password\":\"davepass1\","
                + "\"status\":true,\"name\":\"Dave\"}}"), containsString("\"errorCode\":0,"));
        // The regex needs the id right before "userName":"dave" to pick this user's id out of the
        // grid.
        Matcher id = Pattern.compile("\"id\":\"(\\w+)\",\"userName\":\"dave\"").matcher(
                hotspot("{\"method\":\"getGridLocalUsers\",\"params\":{\"currentPage\":1,\"currentPageSize\":10}}"));
        assertTrue(id.find());
        // Saving with the found id edits the existing user; password, status and name all change,
        // and the read-back checks each one.
        assertThat(hotspot("{\"method\":\"saveLocalUser\",\"params\":{\"id\":\"" + id.group(1)
                + "\",\"userName\":\"dave\",\"password\":\"davepass2\",\"status\":false,\"name\":\"David\"}}"),
                containsString("\"errorCode\":0,"));
        String user = hotspot("{\"method\":\"getLocalUser\",\"params\":{\"id\":\"" + id.group(1) + "\"}}");
        assertThat(user, containsString("\"password\":\"davepass2\",\"status\":false,"));
        assertThat(user, containsString("\"name\":\"David\""));
        // Deletion is by user name, not id; the later search by "dave" must then report no rows.
        assertThat(hotspot("{\"method\":\"deleteLocalUser\",\"params\":{\"userNames\":[\"dave\"]}}"),
                containsString("\"errorCode\":0,"));
        assertThat(hotspot("{\"method\":\"getGridLocalUsers\",\"params\":{\"currentPage\":1,\"currentPageSize\":10,"
                + "\"searchKey\":\"dave\"}}"), containsString("\"totalRows\":0,"));
    }

    @Test
    public void guestIsUnauthorized() throws Exception {
        usePortal("authType", "No Authentication");
        String mac = "11-22-33-44-55-75";
        assertThat(post(portalClient(mac), "/portal/auth", "authType=0"), containsString("\"errorCode\":0,"));
        // The guest's id is the one directly before this client's MAC in the guest list.
        Matcher id = Pattern.compile("\"id\":\"(\\w+)\",\"clientMac\":\"" + mac + "\"").matcher(guests());
        assertTrue(id.find());
        assertThat(controller.post("/hotspot/guest/disconnect", "guestId", id.group(1)), containsString("\"success\":true"));
        // The lazy .*? takes the first "isValid" after this MAC, so the value read belongs to this
        // guest's record as long as it comes first.
        Matcher valid = Pattern.compile("\"clientMac\":\"" + mac + "\".*?\"isValid\":(\\w+)").matcher(guests());
        assertTrue(valid.find());
        assertThat(valid.group(1), containsString("false"));
    }

    @Test
    public void advertiseFileIsServedFromThePortalFolderOnly() throws Exception {
        // Written under data/portal of the controller home; the same endpoint is then asked for a
        // file elsewhere in that home.
        Path ad = Files.createDirectories(controller.home.resolve("data/portal")).resolve("Default_background.jpg");
        Files.write(ad, "picture".getBytes(StandardCharsets.UTF_8));
        assertThat(advertiseFile(ad), startsWith("200 picture"));
        // the controller's own settings are no advertisement
        assertThat(advertiseFile(controller.home.resolve("properties/eap.properties")), startsWith("404 "));
    }

    /**
     * Status and body in one string, e.g. "200 picture", so one assertion covers both; the full
     * path is URL-encoded into filePath.
     */
    static String advertiseFile(Path file) throws Exception {
        HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
                "http://127.0.0.1:8080/portal/getAdvertiseFile?filePath=" + URLEncoder.encode(file.toString(), "UTF-8")))
                .build(), HttpResponse.BodyHandlers.ofString());
        return answer.statusCode() + " " + answer.body();
    }

    /** Gives the portal (the wizard's SSID "Lab") these fields, e.g. another authType. */
    static void usePortal(String... fields) throws Exception {
        // Fields the form always carries come first and the caller's name/value pairs are appended
        // after them; the list is flattened into the alternating varargs of controller.post.
        List<String> form = new ArrayList<>(Arrays.asList("id", portalId, "portalName", "Guests", "authTimeout", "0",
                "dailyLimitEnable", "false", "redirectEnable", "false", "portalTitle", "Welcome", "ssid[]", "Lab"));
        form.addAll(Arrays.asList(fields));
        assertThat(controller.post("/globalsetting/refreshPortalSetting", form.toArray(new String[0])),
                containsString("\"success\":true"));
    }

    /** The AP is told that the client is authorized, and the guest is recorded with the auth type and valid. */
    static void assertAuthorized(String mac, int authType) throws Exception {
        assertTrue("no authorization at the AP:\n" + apLogText(), waitFor(() -> apLogText()
                .contains("portal client " + mac + " on SSID Lab radio 0 authorized until "), 30));
        // [^{}]* keeps "authType" inside the same JSON object as the MAC, then .*? takes the
        // nearest "isValid" after it; for mac ...72 and type 5 the groups join to "5 true".
        Matcher guest = Pattern.compile("\"clientMac\":\"" + mac + "\"[^{}]*\"authType\":(\\d+),.*?\"isValid\":(\\w+)")
                .matcher(guests());
        assertTrue(guest.find());
        assertThat(guest.group(1) + " " + guest.group(2), containsString(authType + " true"));
    }

    static String guests() throws Exception {
        // Page size 50 rather than 10, so guests made by earlier tests do not push a later client
        // off the first page.
        return controller.post("/hotspot/guest/guestList", "currentPage", "1", "currentPageSize", "50");
    }

    /** A call of the hotspot web API (JSON: method and params) in the admin's session. */
    static String hotspot(String json) throws Exception {
        return post(admin, "/web/v1/hotspot", json, "application/json");
    }

    /** A client's session, opened at /portal/entry the way the AP redirects it (colon MACs, as typed by the AP). */
    static HttpClient portalClient() throws Exception {
        return portalClient(CLIENT);
    }

    static HttpClient portalClient(String mac) throws Exception {
        // The CookieManager keeps the session cookie the entry sets, and the later /portal calls
        // on this client need it; the entry's answer itself is not used.
        HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        portalEntry(client, mac);
        return client;
    }

    static HttpResponse<String> portalEntry(HttpClient client, String mac) throws Exception {
        return portalEntry(client, mac, "http://example.org/");
    }

    /** The same, the client having first asked for the page url. */
    static HttpResponse<String> portalEntry(HttpClient client, String mac, String url) throws Exception {
        // The client goes in lower case with colons, e.g. "11-22-33-44-55-66" becomes
        // "11:22:33:44:55:66"; t is the current time in whole seconds and u is the URL-encoded
        // page the client first asked for.
        return client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8080/portal/entry?cid="
                + mac.replace('-', ':').toLowerCase() + "&ap=" + AP.replace('-', ':') + "&ssid=Lab&rid=0&t="
                + System.currentTimeMillis() / 1000 + "&u=" + URLEncoder.encode(url, "UTF-8"))).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    static String post(HttpClient client, String path, String form) throws Exception {
        return post(client, path, form, "application/x-www-form-urlencoded");
    }

    /**
     * Only the body is returned; the status code is dropped, so callers judge success from the
     * JSON text alone.
     */
    static String post(HttpClient client, String path, String body, String type) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8080" + path))
                .header("Content-Type", type)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    static String apLogText() throws Exception {
        // Reads the whole file again on each call, so a waitFor loop sees lines the AP process has
        // added since the last poll.
        return new String(Files.readAllBytes(apLog.toPath()), StandardCharsets.UTF_8);
    }

    static String text(String file) throws Exception {
        return new String(Files.readAllBytes(controller.root.resolve(file)), StandardCharsets.UTF_8);
    }

    static boolean waitFor(Callable<Boolean> check, int seconds) throws Exception {
        // Multiplying by 1000L gives a long: 60 seconds gives a deadline 60000 ms ahead, about 120
        // checks at 500 ms apart.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            // An exception from the check is not caught and ends the wait and the test.
            if (check.call()) {
                return true;
            }
            Thread.sleep(500);
        }
        // Reached only after the deadline passes with every check false; callers pass the result
        // to assertTrue with the log in the message.
        return false;
    }
}
