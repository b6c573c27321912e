/*
 * Runs one controller and one adopted AP process for the whole class, then checks over HTTP that
 * the monitoring, schedule, map and log endpoints answer with what the AP's informs and the tests'
 * own requests stored. start launches the stubs/ap program with fixed AP, client and rogue MACs.
 * It waits until the controller lists that AP as pending, adopts it, and waits again until its
 * detail shows status 1. Tests share that AP and the controller's logged-in session. Answers are
 * matched as raw JSON text with containsString and regexes, so field order and spacing in the
 * controller's output matter. Slow effects are polled through waitFor with per-check time limits.
 */
package com.elranex.eap.web;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalTime;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Over HTTP with the AP stand-in (stubs/ap) adopted as AdoptionIT does: the informs of
 * the adopted AP, which report a client and radio traffic, are stored (active clients, AP
 * statistics); a reboot schedule of the AP's site runs and the AP is told to reboot. The monitoring
 * screens answer what was stored: the rogue AP that the informs report, a map with the AP placed on it,
 * the alert and client history of an AP that goes away, the log of an operation.
 */
public class MonitorTasksIT {

    /**
     * MACs passed to the AP program on its command line; the tests look for CLIENT and ROGUE in
     * the controller's JSON once the informs have reported them.
     */
    static final String AP = "AA-BB-CC-DD-EE-01";
    static final String CLIENT = "11-22-33-44-55-77";
    static final String ROGUE = "66-55-44-33-22-11";

    /**
     * Shared by all tests and set once in start; controller also holds the logged-in HTTP session
     * used by every post call.
     */
    static WebController controller;
    static Process ap;
    /**
     * All output of the AP process, read back by apLogText for failure messages and for the reboot
     * check.
     */
    static File apLog;

    @BeforeClass
    public static void start() throws Exception {
        controller = new WebController();
        controller.configureAndLogIn();
        apLog = controller.root.resolve("ap.log").toFile();
        ProcessBuilder pb = new ProcessBuilder(controller.root.resolve("stubs/ap").toString(), "--controller",
                "127.0.0.1", "--mac", AP, "--interval", "2", "--inform", "3", "--client", CLIENT,
                "--client-ssid", "Lab", "--rogue", ROGUE);
        // EAP_HOME points the AP program at the controller's copied home folder.
        pb.environment().put("EAP_HOME", controller.home.toString());
        // stderr is merged into apLog so one file holds all of the AP's output; the process is
        // kept in ap so stop can end it.
        ap = pb.redirectErrorStream(true).redirectOutput(apLog).start();
        // Adoption is only tried once the AP shows in the pending list, polled for up to 15 s,
        // with the AP log shown on failure.
        assertTrue("not pending:\n" + apLogText(),
                waitFor(() -> controller.post("/monitor/getPendingAps").contains("\"mac\":\"" + AP + "\""), 15));
        // Adopts the pending AP by its MAC with username and password admin, and requires a
        // success flag in the answer.
        assertThat(controller.post("/monitor/adoptAp", "apId", AP, "username", "admin", "password", "admin"),
                containsString("\"success\":true"));
        // Waits up to 20 s for "status":1, the state the failure message calls connected; the
        // trailing comma keeps a longer number such as 10 from matching.
        assertTrue("not connected:\n" + apLogText(),
                waitFor(() -> controller.post("/monitor/getApDetail", "apMac", AP).contains("\"status\":1,"), 20));
    }

    @AfterClass
    public static void stop() throws Exception {
        // ap is null if start failed before the launch; the AP gets up to 10 s to exit before the
        // controller itself is stopped.
        if (ap != null) {
            ap.destroy();
            ap.waitFor(10, TimeUnit.SECONDS);
        }
        controller.stop();
    }

    @Test
    public void informedClientAndApStatisticsAreStored() throws Exception {
        // The first informs may not be stored yet, so the client list is polled for up to 35 s
        // before the exact checks below.
        assertTrue("client not listed:\n" + controller.logText(), waitFor(() -> controller.post(
                "/monitor/allActiveClients", "currentPage", "1", "currentPageSize", "10")
                .contains("\"mac\":\"" + CLIENT + "\""), 35));
        // Fetched again so the assertions see one whole answer: exactly one active client, on SSID
        // Lab, attached to AP.
        String clients = controller.post("/monitor/allActiveClients", "currentPage", "1", "currentPageSize", "10");
        assertThat(clients, containsString("\"totalRows\":1"));
        assertThat(clients, containsString("\"ssid\":\"Lab\""));
        assertThat(clients, containsString("\"apMac\":\"" + AP + "\""));
        // the AP's client count, radio traffic and uptime come from the informs
        String detail = controller.post("/monitor/getApDetail", "apMac", AP);
        assertThat(detail, containsString("\"clientNum\":1,"));
        // The tx2g counter must be present as a whole number above zero; find fails if the field
        // is missing or not an integer.
        Matcher tx = Pattern.compile("\"tx2g\":(\\d+),").matcher(detail);
        assertTrue(detail, tx.find() && Long.parseLong(tx.group(1)) > 0);
        // Uptime must read as days plus hh:mm:ss, for example "0 days 00:01:07".
        assertTrue(detail, Pattern.compile("\"uptime\":\"\\d+ days \\d\\d:\\d\\d:\\d\\d\"").matcher(detail).find());
        // and its current statistics are stored
        String usage = controller.post("/monitor/currentUsage", "currentPage", "1", "currentPageSize", "10");
        assertThat(usage, containsString("\"apMac\":\"" + AP + "\""));
        assertThat(usage, containsString("\"clientNum\":1,"));
    }

    @Test
    public void rebootScheduleOfTheApsSiteRebootsIt() throws Exception {
        // daily, at the next whole minute that is at least 5 s away
        LocalTime at = LocalTime.now().plusSeconds(65).withSecond(0);
        // Example: at 10:03:20, plus 65 s gives 10:04:25 and zeroing seconds gives 10:04:00, 40 s
        // away, so the expected cron is "0 4 10 * * ?" (second, minute, hour, any day). Hour and
        // minute are sent unpadded, as in the cron. Near midnight LocalTime wraps, e.g. 23:59:30
        // gives 00:00:00, which still works for a daily schedule.
        assertThat(controller.post("/schedule/addRebootSchedule", "scheduleName", "soon", "scheduleType", "Reboot",
                "enable", "true", "scheduleTime.timingType", "Daily",
                "scheduleTime.startTime.hour", String.valueOf(at.getHour()),
                "scheduleTime.startTime.minute", String.valueOf(at.getMinute())),
                containsString("\"scheduleCron\":\"0 " + at.getMinute() + " " + at.getHour() + " * * ?\""));
        // The scheduled minute lies 6 to 65 s ahead, so 75 s covers it plus delivery; the check
        // passes only when the AP program logs this reboot request text.
        assertTrue("no reboot at the AP:\n" + apLogText() + controller.logText(),
                waitFor(() -> apLogText().contains("reboot requested by setting 65535"), 75));
    }

    @Test
    public void rogueApOfTheInformsIsListedAndTrusted() throws Exception {
        // Rogues come only from the AP's informs, so the list is polled for up to 40 s.
        assertTrue("rogue not listed:\n" + controller.logText(), waitFor(() -> controller.post("/monitor/allRogues",
                "currentPage", "1", "currentPageSize", "10").contains("\"mac\":\"" + ROGUE + "\""), 40));
        String rogues = controller.post("/monitor/allRogues", "currentPage", "1", "currentPageSize", "10");
        // The rogue's SSID and channel must be stored as the informs report them.
        assertThat(rogues, containsString("\"ssid\":\"Neighbour\",\"channel\":6,"));
        // Captures the id of the entry whose fields follow in exactly this order and which is not
        // yet trusted; trust takes this id, not the MAC.
        Matcher id = Pattern.compile("\"id\":\"([^\"]+)\",\"band\":0,\"security\":\"OFF\",\"trusted\":false")
                .matcher(rogues);
        assertTrue(rogues, id.find());
        // After trusting, the isTrusted=true filter must return the same entry with trusted true
        // as its last field, and the false filter must return no rows at all.
        assertThat(controller.post("/monitor/trust", "rogueId", id.group(1)), containsString("\"success\":true"));
        assertThat(controller.post("/monitor/allRogues", "currentPage", "1", "currentPageSize", "10",
                "filters[isTrusted]", "true"), containsString("\"id\":\"" + id.group(1) + "\",\"band\":0,"
                + "\"security\":\"OFF\",\"trusted\":true}"));
        assertThat(controller.post("/monitor/allRogues", "currentPage", "1", "currentPageSize", "10",
                "filters[isTrusted]", "false"), containsString("\"totalRows\":0,"));
    }

    @Test
    public void uploadedMapHoldsTheApPlacedOnIt() throws Exception {
        // A new BufferedImage is all black; encoded as an 8x8 PNG it is enough for the upload, and
        // its bytes are kept to compare with the stored file.
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        String added = addMap("Floor1", png.toByteArray());
        // The greedy .* makes group 2 take the last "id" string after filePath; group 1 is the
        // path where the controller stored the file.
        Matcher id = Pattern.compile("\"name\":\"Floor1\",\"filePath\":\"([^\"]+)\",.*\"id\":\"([^\"]+)\"")
                .matcher(added);
        assertTrue(added, id.find());
        File stored = new File(id.group(1));
        // Canonical paths are compared so links or relative parts in either path don't cause a
        // mismatch; the file must sit directly in home/data/map.
        assertThat(stored.getParentFile().getCanonicalFile(), is(controller.home.resolve("data/map").toFile()
                .getCanonicalFile()));
        // The stored file must hold exactly the uploaded bytes.
        assertTrue(java.util.Arrays.equals(png.toByteArray(), Files.readAllBytes(stored.toPath())));
        String mapId = id.group(2);
        assertThat(controller.post("/map/getMaps"), containsString("\"id\":\"" + mapId + "\""));

        // Places the shared AP at (10, 20) on the new map; the answer need only contain true.
        assertThat(controller.post("/map/locate", "apMac", AP, "mapId", mapId, "x", "10", "y", "20"),
                containsString("true"));
        assertThat(controller.post("/map/getMapAps", "mapId", mapId), containsString("{\"located\":true,\"label\":\""
                + AP + "\""));
        // Coordinates come back as doubles, so 10 and 20 are expected as 10.0 and 20.0.
        assertThat(controller.post("/monitor/getApLocation", "apId", AP), containsString(
                "{\"located\":true,\"mapId\":\"" + mapId + "\",\"posX\":10.0,\"posY\":20.0,"));
    }

    @Test
    public void apThatGoesAwayGivesAnAlertAndClientHistory() throws Exception {
        // A second AP process with its own MAC and client and no rogue, so ending it leaves the
        // shared AP from start untouched.
        String ap2 = "AA-BB-CC-DD-EE-02";
        String client2 = "11-22-33-44-55-88";
        File log2 = controller.root.resolve("ap2.log").toFile();
        ProcessBuilder pb = new ProcessBuilder(controller.root.resolve("stubs/ap").toString(), "--controller",
                "127.0.0.1", "--mac", ap2, "--interval", "2", "--inform", "3", "--client", client2);
        pb.environment().put("EAP_HOME", controller.home.toString());
        Process second = pb.redirectErrorStream(true).redirectOutput(log2).start();
        // The finally ends the second process even when a wait fails, so it is gone before the
        // history and alert checks and never outlives the test.
        try {
            assertTrue(waitFor(() -> controller.post("/monitor/getPendingAps").contains("\"mac\":\"" + ap2 + "\""), 15));
            // Unlike start, the adopt answer is not checked; the client appearing in the active
            // list within 50 s is what shows adoption and informs worked.
            controller.post("/monitor/adoptAp", "apId", ap2, "username", "admin", "password", "admin");
            assertTrue("client not listed", waitFor(() -> controller.post("/monitor/allActiveClients", "currentPage",
                    "1", "currentPageSize", "10").contains("\"mac\":\"" + client2 + "\""), 50));
        } finally {
            // Ending the process stops its informs; the controller must notice on its own that the
            // AP is gone, which the later waits of 60 and 90 s leave room for.
            second.destroy();
            second.waitFor(10, TimeUnit.SECONDS);
        }
        // The client of the vanished AP must move into the client history and drop out of the
        // active list.
        assertTrue("no history:\n" + controller.logText(), waitFor(() -> controller.post("/monitor/allClientHistory",
                "currentPage", "1", "currentPageSize", "10").contains("\"clientMac\":\"" + client2 + "\""), 60));
        assertThat(controller.post("/monitor/allActiveClients", "currentPage", "1", "currentPageSize", "10"),
                not(containsString(client2)));
        // The alert key and message must appear exactly as written, with ap2's MAC in the text;
        // the AP's detail must then show status 0.
        assertTrue("no alert:\n" + controller.logText(), waitFor(() -> controller.post("/monitor/allAlerts",
                "currentPage", "1", "currentPageSize", "10").contains("\"key\":\"ALT_AP_Disconnected\",\"msg\":\"AP "
                + ap2 + " was disconnected\""), 90));
        assertThat(controller.post("/monitor/getApDetail", "apMac", ap2), containsString("\"status\":0,"));
    }

    @Test
    public void voucherCreationIsLogged() throws Exception {
        // Creates 2 vouchers with type 1, quota 0, duration 60 and code length 6; the log check
        // expects this request to be logged as multi-use.
        assertThat(controller.post("/hotspot/voucher/addVoucher", "note", "lobby", "type", "1", "quota", "0",
                "duration", "60", "codeLength", "6", "amount", "2"), containsString("\"success\":true"));
        // containsString finds the entry anywhere on the first page of 10 logs, so it need not be
        // the newest.
        assertThat(controller.post("/monitor/allLogs", "currentPage", "1", "currentPageSize", "10"), containsString("\"level\":\"INFO\",\"key\":\"LOG_HS_VoucherCreated\","
                + "\"logContent\":\"Admin[admin] created 2 multi-use voucher(s)\"}"));
    }

    /** POSTs the map's name and image as multipart/form-data, in a session of its own (the wizard's user). */
    static String addMap(String name, byte[] image) throws Exception {
        // A separate client with its own cookie store, because controller.post only sends
        // url-encoded forms; it logs in first to get a session cookie, without checking the
        // answer.
        HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8080/login"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("name=admin&password=adminpass1")).build(),
                HttpResponse.BodyHandlers.ofString());
        // The boundary must not occur in the name or image bytes; the closing delimiter below is
        // the same string followed by --.
        String boundary = "----monitortasksit";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Headers of both parts are written as UTF-8 text; the raw image bytes go between the file
        // part's blank line and the CRLF before the closing boundary.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\n" + name + "\r\n--"
                + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"floor.png\"\r\n"
                + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(image);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8080/map/addMap"))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    /**
     * Reads the whole AP log afresh on each call, so checks polled by waitFor see new output.
     */
    static String apLogText() throws Exception {
        return new String(Files.readAllBytes(apLog.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Calls check every 500 ms until it returns true, or returns false once the deadline passes;
     * seconds 15 gives a deadline 15000 ms ahead, about 30 tries. The long literal keeps the
     * product in long arithmetic. An exception from check ends the wait and propagates.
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
}
