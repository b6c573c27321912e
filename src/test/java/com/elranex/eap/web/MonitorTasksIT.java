package com.elranex.eap.web;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalTime;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 7 over HTTP with the AP stand-in (stubs/ap) adopted as AdoptionIT does: the informs of
 * the adopted AP, which report a client and radio traffic, are stored (active clients, AP
 * statistics); a reboot schedule of the AP's site runs and the AP is told to reboot.
 */
public class MonitorTasksIT {

    static final String AP = "AA-BB-CC-DD-EE-01";
    static final String CLIENT = "11-22-33-44-55-77";

    static WebController controller;
    static Process ap;
    static File apLog;

    @BeforeClass
    public static void start() throws Exception {
        controller = new WebController();
        controller.configureAndLogIn();
        apLog = controller.root.resolve("ap.log").toFile();
        ProcessBuilder pb = new ProcessBuilder(controller.root.resolve("stubs/ap").toString(), "--controller",
                "127.0.0.1", "--mac", AP, "--interval", "2", "--inform", "3", "--client", CLIENT,
                "--client-ssid", "Lab");
        pb.environment().put("EAP_HOME", controller.home.toString());
        ap = pb.redirectErrorStream(true).redirectOutput(apLog).start();
        assertTrue("not pending:\n" + apLogText(),
                waitFor(() -> controller.post("/monitor/getPendingAps").contains("\"mac\":\"" + AP + "\""), 15));
        assertThat(controller.post("/monitor/adoptAp", "apId", AP, "username", "admin", "password", "admin"),
                containsString("\"success\":true"));
        assertTrue("not connected:\n" + apLogText(),
                waitFor(() -> controller.post("/monitor/getApDetail", "apMac", AP).contains("\"status\":1,"), 20));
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
    public void informedClientAndApStatisticsAreStored() throws Exception {
        assertTrue("client not listed:\n" + controller.logText(), waitFor(() -> controller.post(
                "/monitor/allActiveClients", "currentPage", "1", "currentPageSize", "10")
                .contains("\"mac\":\"" + CLIENT + "\""), 35));
        String clients = controller.post("/monitor/allActiveClients", "currentPage", "1", "currentPageSize", "10");
        assertThat(clients, containsString("\"totalRows\":1"));
        assertThat(clients, containsString("\"ssid\":\"Lab\""));
        assertThat(clients, containsString("\"apMac\":\"" + AP + "\""));
        // the AP's client count, radio traffic and uptime come from the informs
        String detail = controller.post("/monitor/getApDetail", "apMac", AP);
        assertThat(detail, containsString("\"clientNum\":1,"));
        Matcher tx = Pattern.compile("\"tx2g\":(\\d+),").matcher(detail);
        assertTrue(detail, tx.find() && Long.parseLong(tx.group(1)) > 0);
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
        assertThat(controller.post("/schedule/addRebootSchedule", "scheduleName", "soon", "scheduleType", "Reboot",
                "enable", "true", "scheduleTime.timingType", "Daily",
                "scheduleTime.startTime.hour", String.valueOf(at.getHour()),
                "scheduleTime.startTime.minute", String.valueOf(at.getMinute())),
                containsString("\"scheduleCron\":\"0 " + at.getMinute() + " " + at.getHour() + " * * ?\""));
        assertTrue("no reboot at the AP:\n" + apLogText() + controller.logText(),
                waitFor(() -> apLogText().contains("reboot requested by setting 65535"), 75));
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
