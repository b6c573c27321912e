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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.elranex.eap.stubs.SmtpStub;

/**
 * Over HTTP: JSON requests {method, params} to /web/v1/controller go through the service
 * dispatcher with the logged-in user's permissions; the cloud, which is not reachable here, reads
 * as not connected. Through the same API: the stored mail server carries a reset mail and
 * the auto backup schedule runs its task.
 */
public class MultiControlIT {

    /**
     * One server for the whole class; sites, vouchers and settings written by one test are still
     * there for the tests that follow.
     */
    static WebController controller;
    /**
     * Holds the admin session cookie, so every call made with it runs with administrator
     * permissions.
     */
    static HttpClient admin;

    @BeforeClass
    public static void start() throws Exception {
        // The wizard form creates the admin user, the e-mail used later by the reset-mail test,
        // and an SSID; the type and aplist fields are sent empty.
        controller = new WebController();
        controller.post("/wizard/c", "userName", "admin", "password", "adminpass1", "email", "admin@example.org",
                "ssidName", "Lab", "ssidPassword", "labpass123", "type", "", "aplist", "");
        // Only possible after the wizard has stored the account.
        admin = logIn("admin", "adminpass1");
    }

    @AfterClass
    public static void stop() throws Exception {
        // Shuts down the server started in start().
        controller.stop();
    }

    @Test
    public void aReadAndAWriteAreDispatched() throws Exception {
        // An errorCode of 0 is the success answer that the assertions in this class expect.
        assertThat(call(admin, "getGlobalStat", "{}"), containsString("\"errorCode\":0"));
        // No access point is attached in this test, so the global count of connected APs is 0.
        assertThat(call(admin, "getGlobalStat", "{}"), containsString("\"connectedAp\":0"));
        assertThat(call(admin, "setHistoryRetention", "{\"historyRetention\":30}"),
                containsString("\"errorCode\":0"));
        assertThat(call(admin, "getHistoryRetention", "{}"), containsString("\"historyRetention\":30"));
    }

    @Test
    public void anObserverIsRefusedASettingChange() throws Exception {
        // Captures the id of the role named observer; this relies on "id" coming directly before
        // "name" in the role JSON. If there is no match, group(1) throws IllegalStateException and
        // the test errors.
        Matcher role = Pattern.compile("\"id\":\"(\\w+)\",\"name\":\"observer\"")
                .matcher(call(admin, "getRoleList", "{}"));
        role.find();
        assertThat(call(admin, "addUser", "{\"userName\":\"viewer\",\"password\":\"viewerpass1\",\"roleId\":\""
                + role.group(1) + "\",\"roleName\":\"observer\",\"selectSiteList\":[\"Default\"]}"),
                containsString("\"errorCode\":0"));
        // A separate client, so the viewer's session cookie does not replace the admin's.
        HttpClient viewer = logIn("viewer", "viewerpass1");
        assertThat(call(viewer, "getHistoryRetention", "{}"), containsString("\"errorCode\":0"));
        // The observer role may read the retention setting but not write it; the refusal comes
        // back as errorCode -1005.
        assertThat(call(viewer, "setHistoryRetention", "{\"historyRetention\":7}"),
                containsString("\"errorCode\":-1005,\"msg\":\"Not permitted operation.\""));
        // Confirms that the refused write left the stored value unchanged.
        assertThat(call(admin, "getHistoryRetention", "{}"), not(containsString("\"historyRetention\":7")));
    }

    @Test
    public void theCloudIsNotConnected() throws Exception {
        // No cloud service can be reached from the test, so the online flag reads false even
        // though cloud access is enabled.
        assertThat(call(admin, "getOnlineStatus", "{}"), containsString("{\"isOnline\":false}"));
        assertThat(call(admin, "checkCloudAccessEnable", "{}"), containsString("{\"enable\":true}"));
        // The startup log shows that the cloud tasks started, even though no connection follows.
        assertThat(controller.logText(), containsString("CloudTaskManager - Cloud tasks are started."));
    }

    @Test
    public void theControllerNameIsStoredThroughTheCloudDeviceService() throws Exception {
        assertThat(call(admin, "setControllerName", "{\"controllerName\":\"lab\"}"), containsString("\"errorCode\":0"));
        // A fresh client with no session reads the name through the anon API, which shows the
        // value can be read without logging in.
        assertThat(call(HttpClient.newHttpClient(), "anon", "getControllerName", "{}"),
                containsString("{\"controllerName\":\"lab\"}"));
    }

    @Test
    public void aResetMailGoesThroughTheStoredMailServer() throws Exception {
        // The SMTP stub writes each mail it receives as a file under the controller's root
        // directory, in the folder named mail.
        Path mail = controller.root.resolve("mail");
        SmtpStub.main(new String[] {"--port", "2527", "--dir", mail.toString()});
        assertThat(call(admin, "setMailServer", "{\"smtpEnable\":true,\"smtpServer\":\"127.0.0.1\",\"port\":2527,"
                + "\"senderAddress\":\"controller@example.org\"}"), containsString("\"errorCode\":0"));
        assertThat(call(admin, "getMailServer", "{}"), containsString("\"port\":2527"));
        assertThat(call(admin, "setControllerHostname", "{\"hostname\":\"ctl.example.org\"}"),
                containsString("\"errorCode\":0"));
        assertThat(call(HttpClient.newHttpClient(), "anon", "sendResetPwdMail", "{\"email\":\"admin@example.org\"}"),
                containsString("\"errorCode\":0"));
        // Reads 1.eml, the file for the first message the stub received; the stub listens only on
        // port 2527, which the stored mail server points to.
        String text = new String(Files.readAllBytes(mail.resolve("1.eml")), StandardCharsets.UTF_8);
        assertThat(text, containsString("To: admin@example.org"));
        assertThat(text, containsString("https://ctl.example.org:8443/resetpasswd/setnewpasswd?email=admin@example.org&c="));
        // Captures the verification code after "&c=" and stops at whitespace, a quote, "<" or "&",
        // so nothing around the link in the mail text is taken in.
        Matcher code = Pattern.compile("&c=([^\\s\"<&]+)").matcher(text);
        code.find();
        // The new password is the same as the old one, so the admin client and later logins with
        // adminpass1 keep working.
        String reset = "{\"email\":\"admin@example.org\",\"password\":\"adminpass1\",\"verifyCode\":\"" + code.group(1) + "\"}";
        assertThat(call(HttpClient.newHttpClient(), "anon", "resetPassword", reset),
                containsString("\"msg\":\"Reset password successfully.\""));
        // Sending the same code again after a successful reset gives errorCode -3017; as this test
        // shows, a code works only once.
        assertThat(call(HttpClient.newHttpClient(), "anon", "getSetNewPasswdInfo", reset),
                containsString("\"errorCode\":-3017"));
    }

    @Test
    public void theAppGetsTheModulesOfTheUsersRole() throws Exception {
        // The role's UI modules are returned as a name-to-number map; the first entry is Map set
        // to 1.
        assertThat(call(admin, "getUIModules", "{}"), containsString("\"modules\":{\"Map\":1,"));
        // An api that starts with "/" is used as the full path, so this call goes to the app
        // endpoint instead of /web/v1/.
        String app = call(admin, "/app/v1/controller", "getControllerComponentsInApp", "{}");
        assertThat(app, containsString("\"roleName\":\"administrator\""));
        assertThat(app, containsString("{\"id\":\"Backup\",\"ver\":1}"));
    }

    @Test
    public void theCurrentUserIsRead() throws Exception {
        assertThat(call(admin, "getCurrentUserInfo", "{}"), containsString("\"userName\":\"admin\""));
    }

    @Test
    public void aSiteIsAddedAndListed() throws Exception {
        // Adds a second site; Default stays in place.
        assertThat(call(admin, "addSite", "{\"name\":\"Branch\"}"), containsString("\"errorCode\":0"));
        assertThat(call(admin, "getGridSites", "{\"currentPage\":1,\"currentPageSize\":10}"),
                containsString("\"name\":\"Branch\""));
    }

    @Test
    public void vouchersAreAddedAndListed() throws Exception {
        // An amount of 2 creates two vouchers with six-digit codes from a single request, which is
        // why the grid below shows totalRows 2.
        assertThat(call(admin, "hotspot", "addVoucher", "{\"note\":\"lab\",\"type\":0,\"quota\":1,\"duration\":60,"
                + "\"codeLength\":6,\"amount\":2}"), containsString("\"errorCode\":0"));
        String grid = call(admin, "hotspot", "getGridVouchers", "{\"currentPage\":1,\"currentPageSize\":10}");
        assertThat(grid, containsString("\"totalRows\":2"));
        assertThat(grid, containsString("\"note\":\"lab\""));
    }

    @Test
    public void aSiteIsModifiedSwitchedAndDeleted() throws Exception {
        // addSite returns the site's key in result; later calls find the site by that key as
        // siteName, not by its display name.
        Matcher added = Pattern.compile("\"result\":\"([^\"]+)\"").matcher(call(admin, "addSite", "{\"name\":\"Annex\"}"));
        added.find();
        String key = "\"siteName\":\"" + added.group(1) + "\"";
        assertThat(call(admin, "modifySite", "{" + key + ",\"name\":\"Annex 2\"}"), containsString("\"errorCode\":0"));
        assertThat(call(admin, "getGridSites", "{\"currentPage\":1,\"currentPageSize\":10}"),
                containsString("\"name\":\"Annex 2\""));
        // Switching makes Annex 2 the admin's current site, which the hotspot API then reports.
        assertThat(call(admin, "switchSite", "{\"userName\":\"admin\"," + key + "}"), containsString("\"result\":{" + key + "}"));
        assertThat(call(admin, "hotspot", "getCurrentSite", "{}"), containsString("\"name\":\"Annex 2\""));
        // Deleting the current site moves the admin back to Default, as the last assertion checks.
        assertThat(call(admin, "deleteSite", "{\"userName\":\"admin\"," + key + "}"), containsString("\"errorCode\":0"));
        assertThat(call(admin, "getGridSites", "{\"currentPage\":1,\"currentPageSize\":10}"), not(containsString("Annex")));
        assertThat(call(admin, "hotspot", "getCurrentSite", "{}"), containsString("\"name\":\"Default\""));
    }

    @Test
    public void vouchersAreDeletedAndPrinted() throws Exception {
        call(admin, "hotspot", "addVoucher", "{\"note\":\"print\",\"type\":0,\"quota\":1,\"duration\":60,"
                + "\"codeLength\":8,\"amount\":2}");
        // Matches one voucher object: the digit code, the note "print", then createdTime and id,
        // with no brace between them, so a match never runs into the next voucher.
        Matcher voucher = Pattern.compile("\"code\":\"(\\d+)\",\"note\":\"print\"[^{}]*\"createdTime\":(\\d+),\"id\":\"(\\w+)\"")
                .matcher(call(admin, "hotspot", "getGridVouchers", "{\"currentPage\":1,\"currentPageSize\":10}"));
        voucher.find();
        String code = voucher.group(1), time = voucher.group(2), id = voucher.group(3);
        // The second find lands on the other voucher from the same addVoucher call.
        voucher.find();
        String otherCode = voucher.group(1);
        // Printing by creation time returns both codes, which shows that both vouchers of one
        // batch carry the same createdTime.
        String batch = call(admin, "hotspot", "printVoucher", "{\"times\":[\"" + time + "\"]}");
        assertThat(batch, containsString(code));
        assertThat(batch, containsString(otherCode));
        assertThat(call(admin, "hotspot", "printVoucherByCode", "{\"voucherCode\":\"" + otherCode + "\"}"), containsString(otherCode));
        // Type include with a list of ids selects only the listed voucher, so the other code must
        // be absent.
        String byId = call(admin, "hotspot", "printVoucherById", "{\"type\":\"include\",\"id\":[\"" + id + "\"]}");
        assertThat(byId, containsString(code));
        assertThat(byId, not(containsString(otherCode)));
        // One voucher is deleted by code and the other by id, so no voucher from this test is left
        // and the count in vouchersAreAddedAndListed does not change.
        assertThat(call(admin, "hotspot", "deleteVoucher", "{\"selectedVouchers\":[\"" + otherCode + "\"]}"),
                containsString("\"msg\":\"Voucher was deleted.\""));
        assertThat(call(admin, "hotspot", "deleteVoucherById", "{\"type\":\"include\",\"id\":[\"" + id + "\"]}"),
                containsString("\"errorCode\":0"));
        assertThat(call(admin, "hotspot", "getGridVouchers", "{\"currentPage\":1,\"currentPageSize\":10}"),
                not(containsString("\"note\":\"print\"")));
    }

    @Test
    public void aLocalUsersStatusIsChanged() throws Exception {
        // The local user is created with status true; changeStatus flips it and returns the new
        // value, false.
        assertThat(call(admin, "hotspot", "saveLocalUser", "{\"userName\":\"guest1\",\"password\":\"guestpass1\","
                + "\"status\":true,\"macType\":0,\"maximumUsers\":1}"), containsString("\"errorCode\":0"));
        assertThat(call(admin, "hotspot", "changeStatus", "{\"userName\":\"guest1\"}"), containsString("\"result\":false"));
        assertThat(call(admin, "hotspot", "getGridLocalUsers", "{\"currentPage\":1,\"currentPageSize\":10}"),
                containsString("\"status\":false"));
    }

    @Test
    public void theCloudAccessSwitchIsStored() throws Exception {
        // The switch is turned off and then on again, so theCloudIsNotConnected still finds it
        // enabled in whichever order the tests run.
        assertThat(call(admin, "changeCloudAccessEnable", "{\"enable\":false}"), containsString("\"errorCode\":0"));
        assertThat(call(admin, "checkCloudAccessEnable", "{}"), containsString("{\"enable\":false}"));
        assertThat(call(admin, "changeCloudAccessEnable", "{\"enable\":true}"), containsString("\"errorCode\":0"));
        assertThat(call(admin, "checkCloudAccessEnable", "{}"), containsString("{\"enable\":true}"));
    }

    @Test
    public void theLocalWebAnswersTheAnonymousCheck() throws Exception {
        // The anon API answers without any session cookie.
        assertThat(call(HttpClient.newHttpClient(), "anon", "checkLocalWebAccessible", "{}"),
                containsString("\"errorCode\":0"));
    }

    /**
     * The task runs at the next whole minute; the file's content needs the hidden backup key.
     * Switched off, it is saved as weekly with no weekday chosen yet; so it cannot be enabled.
     */
    @Test
    public void theAutoBackupScheduleRunsItsTask() throws Exception {
        // Sets the run to the next whole minute at least about 5 s away. For example, at 10:15:30
        // adding 65 s gives 10:16:35, and dropping the seconds gives 10:16:00, 30 s ahead.
        LocalTime at = LocalTime.now().plusSeconds(65).withSecond(0);
        // The reply carries the Quartz-style cron that was built from the start time: second 0,
        // then minute, hour, any day.
        assertThat(call(admin, "modifyAutoBackupSchedule", "{\"scheduleName\":\"auto\",\"enable\":true,\"retention\":7,"
                + "\"maxNoOfFiles\":3,\"scheduleTime\":{\"timingType\":\"Daily\",\"startTime\":{\"hour\":" + at.getHour()
                + ",\"minute\":" + at.getMinute() + ",\"second\":0}}}"),
                containsString("\"scheduleCron\":\"0 " + at.getMinute() + " " + at.getHour() + " * * ?\""));
        String files = "";
        for (long end = System.currentTimeMillis() + 90000; System.currentTimeMillis() < end
                && !files.contains("autobackup_7days_"); Thread.sleep(1000)) {
            files = call(admin, "getGridAutoBackupFiles", "{\"currentPage\":1,\"currentPageSize\":10}");
        }
        assertThat(files, containsString("\"fileName\":\"autobackup_7days_"));
        // Switching off and changing to Weekly without naming any weekday is accepted when the
        // schedule is not enabled.
        assertThat(call(admin, "modifyAutoBackupSchedule", "{\"scheduleName\":\"auto\",\"scheduleType\":\"AutoBackup\","
                + "\"enable\":false,\"scheduleTime\":{\"timingType\":\"Weekly\",\"startTime\":{\"hour\":3,\"minute\":0,\"second\":0}}}"),
                containsString("\"errorCode\":0"));
        String setting = call(admin, "getAutoBackupSetting", "{}");
        assertThat(setting, containsString("\"timingType\":\"Weekly\""));
        // Logs in the controller's own form client; the admin HttpClient session is not used for
        // the form endpoint below.
        controller.post("/login", "name", "admin", "password", "adminpass1");
        // replaceAll keeps only the captured scheduleId and drops the JSON around it; enabling a
        // weekly schedule with no weekday is refused with this message.
        assertThat(controller.post("/schedule/enableSchedule", "scheduleId",
                setting.replaceAll(".*\"scheduleId\":\"([^\"]+)\".*", "$1")),
                containsString("Please select at least one day of the week."));
    }

    /** On a fresh controller no upgrade warning is stored yet; ignoring it stores one. */
    @Test
    public void theUpgradeWarningIsIgnoredBeforeAnyWarningIsStored() throws Exception {
        // Accepted even though no warning has been stored yet.
        assertThat(call(admin, "ignoreUpgradeWarning", "{}"), containsString("\"errorCode\":0"));
        assertThat(call(admin, "existApNeedToUpgrade", "{}"), containsString("\"ignored\":true"));
    }

    /** A client of its own (own cookies), logged in through the login form. */
    private static HttpClient logIn(String name, String password) throws Exception {
        // Each client gets its own CookieManager, so the session cookie set by the login answer
        // stays with that client alone.
        HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        String form = "name=" + URLEncoder.encode(name, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:8080/login"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build();
        // A failed login stops the calling test here, before any API call is made as the wrong
        // user.
        assertThat(http.send(request, HttpResponse.BodyHandlers.ofString()).body(),
                containsString("\"success\":true"));
        return http;
    }

    /** POSTs {"method": method, "params": params} to the multi-control API and returns the answer. */
    private static String call(HttpClient http, String method, String params) throws Exception {
        // Without an api name, the call goes to /web/v1/controller.
        return call(http, "controller", method, params);
    }

    /** The same to /web/v1/{api} (controller, anon, hotspot), or to the path api starting with "/". */
    private static String call(HttpClient http, String api, String method, String params) throws Exception {
        // params is placed into the body as it is and method is not escaped, so callers must pass
        // valid JSON text.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:8080"
                + (api.startsWith("/") ? api : "/web/v1/" + api)))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"method\":\"" + method + "\",\"params\":" + params + "}"))
                .build();
        // Returns the body whatever the HTTP status is; the tests check the errorCode in the JSON
        // instead.
        return http.send(request, HttpResponse.BodyHandlers.ofString()).body();
    }
}
