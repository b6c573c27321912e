package com.elranex.eap.web;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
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

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Over HTTP with the AP stand-in (stubs/ap): the discovered AP is pending, adopting
 * it connects it; an AP that refuses the credentials fails its adoption and stays pending; locating
 * makes it blink its LED; a radio setting reaches it and its reply is handled; a forgotten AP is
 * told so and comes back as pending; a firmware upload is fetched by it from the upgrade server
 * (after the others, as the AP then restarts); two upgrades in a row, of two more APs, both reach
 * their APs.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdoptionIT {

    static final String MAC = "AA-BB-CC-DD-EE-01";

    static WebController controller;
    static Process ap;
    static File apLog;
    static boolean adopted;

    @BeforeClass
    public static void start() throws Exception {
        controller = new WebController();
        controller.configureAndLogIn();
        apLog = controller.root.resolve("ap.log").toFile();
        ProcessBuilder pb = new ProcessBuilder(controller.root.resolve("stubs/ap").toString(), "--controller",
                "127.0.0.1", "--mac", MAC, "--interval", "2", "--inform", "5");
        pb.environment().put("EAP_HOME", controller.home.toString());
        // Standard error is merged into ap.log, and failure messages print that file.
        ap = pb.redirectErrorStream(true).redirectOutput(apLog).start();
    }

    @AfterClass
    public static void stop() throws Exception {
        // The AP is stopped before the controller, with a bounded wait so teardown cannot hang on
        // it.
        if (ap != null) {
            ap.destroy();
            ap.waitFor(10, TimeUnit.SECONDS);
        }
        controller.stop();
    }

    static String apLogText() throws Exception {
        return new String(Files.readAllBytes(apLog.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Polls every 500 ms until the check is true or the time is up. For 60 s that is about 120
     * checks. It returns false instead of throwing, so callers assert with their own message. An
     * exception thrown by the check propagates at once.
     */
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

    /** Adopts the stand-in once and waits until it is connected and its initial setting is applied. */
    static synchronized void adopt() throws Exception {
        if (adopted) {
            return;
        }
        assertTrue("not pending:\n" + apLogText(),
                waitFor(() -> controller.post("/monitor/getPendingAps").contains("\"mac\":\"" + MAC + "\""), 60));
        // Success here only means the request was accepted; the connection is confirmed by the
        // next wait.
        assertThat(controller.post("/monitor/adoptAp", "apId", MAC, "username", "admin", "password", "admin"),
                containsString("\"success\":true"));
        // The trailing comma keeps "status":1 from matching a longer number such as 10.
        assertTrue("not connected:\n" + apLogText(),
                waitFor(() -> controller.post("/monitor/getApDetail", "apMac", MAC).contains("\"status\":1,"), 60));
        // the full setting recorded at adoption goes out with an inform and is answered
        assertTrue("initial setting not settled:\n" + controller.logText(), waitFor(
                () -> controller.logText().contains("SettingReplyHandler - delete finished record for mac :" + MAC), 60));
        // Set only after all three waits pass; a failed assertion leaves it false, so the next
        // test tries again.
        adopted = true;
    }

    @Test
    public void adoptingThePendingApConnectsIt() throws Exception {
        adopt();
        String detail = controller.post("/monitor/getApDetail", "apMac", MAC);
        assertThat(detail, containsString("\"adopted\":true"));
        assertThat(detail, containsString("\"site\":\"Default\""));
        assertThat(controller.post("/monitor/allAps"), containsString("\"totalRows\":1"));
        String log = controller.logText();
        assertThat(log, containsString("AdoptSuccessEventListener - adopt successful for mac: " + MAC));
        assertThat(log, containsString("InformHandler - ap " + MAC + " informed"));
        assertThat(apLogText(), containsString("sent ADOPT_RESPONSE"));
    }

    @Test
    public void adoptionWithAWrongPasswordIsRefusedByTheAp() throws Exception {
        String mac = "AA-BB-CC-DD-EE-02";
        File log2 = controller.root.resolve("ap2.log").toFile();
        ProcessBuilder pb = new ProcessBuilder(controller.root.resolve("stubs/ap").toString(), "--controller",
                "127.0.0.1", "--mac", mac, "--interval", "2", "--refuse-adopt");
        pb.environment().put("EAP_HOME", controller.home.toString());
        Process refusing = pb.redirectErrorStream(true).redirectOutput(log2).start();
        try {
            assertTrue(waitFor(() -> controller.post("/monitor/getPendingAps").contains("\"mac\":\"" + mac + "\""), 60));
            // The controller accepts the request whatever the password; the refusal comes back
            // from the AP later.
            assertThat(controller.post("/monitor/adoptAp", "apId", mac, "username", "admin", "password", "wrong"),
                    containsString("\"success\":true"));
            assertTrue("no adopt fail handled:\n" + controller.logText(), waitFor(() -> controller.logText()
                    .contains("AdoptFailEventListener deleteMeshConf " + mac), 60));
        } finally {
            refusing.destroy();
            refusing.waitFor(10, TimeUnit.SECONDS);
        }
        assertThat(new String(Files.readAllBytes(log2.toPath()), StandardCharsets.UTF_8),
                containsString("sent ADOPT_RESPONSE error 1"));
        assertThat(controller.logText(), containsString("Adopt fail for mac: " + mac + ", error: 1"));
        // back to pending, the credentials of the failed adoption dropped
        String detail = controller.post("/monitor/getApDetail", "apMac", mac);
        // The trailing commas keep status 2 from matching longer values.
        assertThat(detail, containsString("\"adopted\":false,\"status\":2,"));
        assertThat(detail, containsString("\"adoptInfo\":null,"));
        assertThat(detail, containsString("\"adoptStatus\":2,"));
    }

    @Test
    public void locateMakesTheApBlinkItsLed() throws Exception {
        adopt();
        // The JSON API is called through a separate logged-in session, not the controller's own.
        HttpClient http = login();
        assertThat(call(http, "setApLocatingStatus", "{\"apMac\":\"" + MAC + "\",\"isLocating\":true}"),
                containsString("\"errorCode\":0,"));
        assertTrue("not blinking:\n" + apLogText(), waitFor(() -> apLogText().contains("LED blinking (locate)"), 30));
        assertThat(call(http, "getApLocatingStatus", "{\"apMac\":\"" + MAC + "\"}"),
                containsString("\"result\":true"));
        assertThat(call(http, "setApLocatingStatus", "{\"apMac\":\"" + MAC + "\",\"isLocating\":false}"),
                containsString("\"errorCode\":0,"));
        assertTrue(waitFor(() -> apLogText().contains("LED locate stopped"), 30));
        assertThat(call(http, "getApLocatingStatus", "{\"apMac\":\"" + MAC + "\"}"),
                containsString("\"result\":false"));
    }

    @Test
    public void radioSettingReachesTheApAndItsReplyIsHandled() throws Exception {
        adopt();
        // adopt() has already logged at least one reply for this MAC, so the wait needs the count
        // to grow past this baseline. With a baseline of 1, it waits for 2.
        int replies = count(controller.logText(), "SettingReplyHandler - delete finished record for mac :" + MAC);
        assertThat(controller.post("/monitor/setApRadio", "apId", MAC, "radioId", "0", "radioEnable", "true",
                "radioMode", "4", "channelWidth", "2", "channel", "6", "txPower", "15", "txPowerLevel", "2"),
                containsString("\"success\":true"));
        // The detail shows the new channel as soon as the save answers, before the AP replies.
        assertThat(controller.post("/monitor/getApDetail", "apMac", MAC), containsString("\"channel\":\"6\""));
        assertTrue("no reply handled:\n" + controller.logText(), waitFor(() -> count(controller.logText(),
                "SettingReplyHandler - delete finished record for mac :" + MAC) > replies, 30));
        // In the logged packet, radioMode is sent as wirelessMode and channelWidth as chanWidth.
        assertThat(controller.logText(), containsString("\"wirelessBasic_2G\":{\"radioId\":0,\"radioEnable\":true,"
                + "\"wirelessMode\":4,\"chanWidth\":2,\"channel\":6,\"txPower\":15}"));
        // A MAC with no record is answered with the controller's message.
        assertThat(controller.post("/monitor/setApRadio", "apId", "AA-BB-CC-DD-EE-99", "radioId", "0",
                "radioEnable", "true", "radioMode", "4", "channelWidth", "2", "channel", "6", "txPower", "15"),
                containsString("AP not existed."));
    }

    @Test
    public void theForgottenApIsToldAndComesBackAsPending() throws Exception {
        adopt();
        // Taken before forgetting, to compare with the id of the record made on rediscovery.
        String id = idOf(controller.post("/monitor/getApDetail", "apMac", MAC));
        assertThat(controller.post("/monitor/forgetAp", "apId", MAC), containsString("\"success\":true"));
        assertTrue("not told:\n" + apLogText(), waitFor(() -> apLogText().contains("sent FORGET_RESPONSE"), 30));
        assertThat(apLogText(), containsString("received FORGET_REQUEST on manage connection"));
        // its record is deleted; its next discovery makes a new, pending one
        assertTrue("not pending again:\n" + apLogText(), waitFor(() -> controller.post("/monitor/getPendingAps")
                .contains("\"mac\":\"" + MAC + "\""), 60));
        String detail = controller.post("/monitor/getApDetail", "apMac", MAC);
        assertThat(detail, containsString("\"adopted\":false,\"status\":2,"));
        assertThat(detail, containsString("\"site\":\"PENDING-SITE\""));
        // A different id shows that the old record was deleted rather than reused.
        assertTrue(id + " kept", !id.equals(idOf(detail)));
        adopted = false;
    }

    @Test
    public void uploadedFirmwareIsFetchedByTheAp() throws Exception {
        adopt();
        byte[] firmware = new byte[5000];
        new java.util.Random(1).nextBytes(firmware);
        assertThat(upload("/monitor/upgradeAp", MAC, firmware),
                containsString("upgradeResult({\"success\":true"));
        assertTrue("not fetched:\n" + apLogText(),
                waitFor(() -> apLogText().contains("sent UPGRADE_RESPONSE errcode 0 (received 5000 bytes)"), 60));
        assertTrue(waitFor(() -> controller.logText().contains("UpgradeReplyHandler - upgrade error code for mac "
                + MAC + " is : 0"), 30));
    }

    @Test
    public void whileOneUpgradeRunsASecondOneStillReachesItsAp() throws Exception {
        String[] macs = {"AA-BB-CC-DD-EE-03", "AA-BB-CC-DD-EE-04"};
        File[] logs = new File[2];
        Process[] aps = new Process[2];
        try {
            for (int i = 0; i < 2; i++) {
                String mac = macs[i];
                // Logs are named ap3.log and ap4.log after the MACs' last digits.
                logs[i] = controller.root.resolve("ap" + (i + 3) + ".log").toFile();
                ProcessBuilder pb = new ProcessBuilder(controller.root.resolve("stubs/ap").toString(), "--controller",
                        "127.0.0.1", "--mac", mac, "--interval", "2", "--inform", "5");
                pb.environment().put("EAP_HOME", controller.home.toString());
                aps[i] = pb.redirectErrorStream(true).redirectOutput(logs[i]).start();
                assertTrue(waitFor(() -> controller.post("/monitor/getPendingAps").contains("\"mac\":\"" + mac + "\""), 60));
                assertThat(controller.post("/monitor/adoptAp", "apId", mac, "username", "admin", "password", "admin"),
                        containsString("\"success\":true"));
                assertTrue(waitFor(() -> controller.logText().contains(
                        "SettingReplyHandler - delete finished record for mac :" + mac), 60));
            }
            // the second starts while the first waits for its AP's file channel; the first one's end
            // must leave the second one's channel in place
            byte[] firmware = new byte[5000];
            for (String mac : macs) {
                // The uploads go back to back, each in its own session, so the second starts while
                // the first is still running.
                assertThat(upload("/monitor/upgradeAp", mac, firmware), containsString("upgradeResult({\"success\":true"));
            }
            for (File log : logs) {
                assertTrue("not fetched:\n" + controller.logText(), waitFor(() -> new String(Files.readAllBytes(log.toPath()),
                        StandardCharsets.UTF_8).contains("sent UPGRADE_RESPONSE errcode 0 (received 5000 bytes)"), 30));
            }
        } finally {
            for (Process p : aps) {
                if (p != null) {
                    p.destroy();
                    p.waitFor(10, TimeUnit.SECONDS);
                }
            }
        }
    }

    /** A session of its own, logged in as the wizard's user. */
    static HttpClient login() throws Exception {
        // The CookieManager keeps the session cookie for later requests on this client. The login
        // answer is not checked, so a failed login shows up only in later calls.
        HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8080/login"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("name=admin&password=" + URLEncoder.encode("adminpass1", "UTF-8")))
                .build(), HttpResponse.BodyHandlers.ofString());
        return http;
    }

    /** POSTs {"method": method, "params": params} to /web/v1/controller, as the AP screen does. */
    static String call(HttpClient http, String method, String params) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8080/web/v1/controller"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"method\":\"" + method + "\",\"params\":" + params + "}"))
                .build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    static String idOf(String ap) {
        // 6 is the length of "id":", so the id starts just after it. For {"id":"abc",...} the
        // match is at 1, the id starts at 7 and ends at the quote at 10, giving abc. The first
        // such key in the text is used.
        int at = ap.indexOf("\"id\":\"") + 6;
        return ap.substring(at, ap.indexOf('"', at));
    }

    /** POSTs apId and the file as multipart/form-data, in a session of its own (the wizard's user). */
    static String upload(String path, String apId, byte[] file) throws Exception {
        HttpClient http = login();
        String boundary = "----adoptionit";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The text field apId comes first, then the file part under the name "file", with a binary
        // content type.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"apId\"\r\n\r\n" + apId + "\r\n--"
                + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"fw.bin\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(file);
        // The closing boundary ends with "--", which marks the last part.
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8080" + path))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    static int count(String text, String part) {
        int n = 0;
        // The search resumes at i + 1, so overlapping matches are counted: "aa" occurs twice in
        // "aaa".
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }
}
