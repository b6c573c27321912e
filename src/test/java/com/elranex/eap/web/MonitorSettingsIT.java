package com.elranex.eap.web;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Over HTTP: the monitoring lists answer with their JSON, an SSID of a WLAN group is
 * added and renamed, the log setting is changed, and an invalid SSID name gets the code's message;
 * WLAN groups are added, renamed and deleted; the region's data answers, and a new region, SSH,
 * management VLAN and MAC filter setting reach an adopted AP stand-in (stubs/ap); the time page's NTP
 * lookup and the Facebook gateway config ask their stand-ins (stubs/ntp, stubs/facebook); access
 * control rules, profiles with their AP association, portal settings, pictures and free policies,
 * and the portal's web UI elements are saved, read back and reach the AP; a recurring daylight
 * setting and a later time setting are saved and read back; an edited MAC address is exported as
 * edited, and an imported sheet's empty rows and rows without an address in column A are skipped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MonitorSettingsIT {

    static WebController controller;
    /** A second session of the same user, for the settings pages that are read by GET. */
    static final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    static final String AP = "AA-BB-CC-DD-EE-01";
    static Process ap;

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
        if (ap != null) {
            ap.destroy();
            ap.waitFor(10, TimeUnit.SECONDS);
        }
        controller.stop();
    }

    static String get(String path) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8080" + path)).GET().build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    /** POSTs the form fields (name, value, ...) and the file as multipart/form-data; the answer's body. */
    static String upload(String path, String fileField, String fileName, String type, byte[] file, String... fields)
            throws Exception {
        String boundary = "b" + System.nanoTime();
        StringBuilder head = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            head.append("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n"
                    + fields[i + 1] + "\r\n");
        }
        head.append("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\""
                + fileName + "\"\r\nContent-Type: " + type + "\r\n\r\n");
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        body.write(head.toString().getBytes(StandardCharsets.UTF_8));
        body.write(file);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8080" + path))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(),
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

    @Test
    public void wlanGroupIsAddedRenamedAndDeleted() throws Exception {
        assertThat(controller.post("/globalsetting/saveWlanGroup", "name", "Guests", "band", "2.4GHz"),
                containsString("\"success\":true"));
        Matcher guests = Pattern.compile("\"name\":\"Guests\",[^}]*\"wlanId\":\"([^\"]+)\"")
                .matcher(controller.post("/globalsetting/wlanList", "band", "2.4GHz"));
        assertTrue(guests.find());
        assertThat(controller.post("/globalsetting/saveWlanGroup", "name", "Guests2", "band", "2.4GHz", "wlanId",
                guests.group(1)), containsString("\"success\":true"));
        assertThat(get("/globalsetting/getWlanGroup?val=" + guests.group(1)), containsString("\"name\":\"Guests2\""));
        assertThat(controller.post("/globalsetting/deleteWlanGroup", "wlanId", guests.group(1)),
                containsString("\"success\":true"));
        assertThat(controller.post("/globalsetting/wlanList", "band", "2.4GHz"), not(containsString("Guests")));
    }

    @Test
    public void regionDataAnswersAndANewRegionReachesTheAp() throws Exception {
        assertThat(controller.post("/globalsetting/getCountries"), containsString("\"Germany\",\"India\""));
        assertThat(controller.post("/globalsetting/getRegionParam", "region", "840"),
                containsString("{\"fr\":null,\"lm\":0,\"cFlag\":0,\"dFlag\":0,\"channelName\":\"1 / 2412MHz\","
                        + "\"maxTxPower\":30,\"support40\":true,\"value\":1}"));
        adoptAp();
        assertThat(controller.post("/globalsetting/setRegion", "region", "Germany"), containsString("\"success\":true"));
        assertThat(controller.post("/globalsetting/getRegion"), containsString("Germany"));
        assertTrue(waitForLog("\"region\":276"));
    }

    @Test
    public void sshManagementVlanAndMacFilterReachTheAp() throws Exception {
        adoptAp();
        assertThat(controller.post("/globalsetting/setSsh", "sshserverPort", "2222", "sshenable", "true"),
                containsString("\"success\":true"));
        assertThat(get("/globalsetting/getSsh"), containsString("{\"sshserverPort\":2222,\"sshenable\":true}"));
        assertThat(controller.post("/globalsetting/setManagementVlan", "managementVlanEnable", "true",
                "managementVlanId", "20"), containsString("\"success\":true"));
        assertThat(get("/globalsetting/getManagementVlan"),
                containsString("{\"managementVlanEnable\":true,\"managementVlanId\":20}"));
        Matcher list = Pattern.compile("\"value\":(\\d+)")
                .matcher(controller.post("/globalsetting/editFilterName", "name", "Blocked"));
        assertTrue(list.find());
        assertThat(controller.post("/globalsetting/editFilterAddress", "filterId", list.group(1), "address",
                "AA-BB-CC-00-11-22", "description", "laptop"), containsString("\"success\":true"));
        assertThat(controller.post("/globalsetting/macAddressList", "currentPage", "1", "currentPageSize", "10",
                "filters[filterId]", list.group(1)), containsString("\"address\":\"AA-BB-CC-00-11-22\""));
        assertTrue(waitForLog("\"ssh\":{\"sshserverPort\":2222,\"sshenable\":\"on\"}"));
        assertTrue(waitForLog("\"managementVlan\":{\"managementVlanId\":20,\"managementVlanEnable\":\"on\"}"));
        assertTrue(waitForLog("\"mac\":\"AA-BB-CC-00-11-22\",\"listName\":\"Blocked\""));
    }

    @Test
    public void recurringDaylightAndALaterTimeSettingAreSavedAndReadBack() throws Exception {
        assertThat(controller.post("/globalsetting/setDaylight", "dayLightSavingEnable", "true", "mode", "recurring",
                "timeOffsetRec", "60", "countRecS", "Second", "weekRecS", "Sun", "monthRecS", "Mar", "hourRecS", "2",
                "minRecS", "0", "countRecE", "First", "weekRecE", "Sun", "monthRecE", "Nov", "hourRecE", "3", "minRecE",
                "0"), containsString("\"success\":true"));
        assertThat(controller.post("/globalsetting/saveTimeSetting", "date", "2026/03/01", "timeH", "10", "timeM", "20",
                "timeS", "30", "timeZone", "0", "ntpServerI", "", "ntpServerII", ""), containsString("\"success\":true"));
        String time = get("/globalsetting/getTimeSetting");
        assertThat(time, containsString("\"date\":\"2026/03/01\",\"timeH\":10,\"timeM\":20"));
        assertThat(time, containsString("\"countRecS\":\"Second\",\"weekRecS\":\"Sun\",\"monthRecS\":\"Mar\",\"hourRecS\":2,"
                + "\"minRecS\":0,\"countRecE\":\"First\",\"weekRecE\":\"Sun\",\"monthRecE\":\"Nov\",\"hourRecE\":3"));
    }

    @Test
    public void anEditedMacAddressIsExportedAsEdited() throws Exception {
        Matcher list = Pattern.compile("\"value\":(\\d+)")
                .matcher(controller.post("/globalsetting/editFilterName", "name", "Edited"));
        assertTrue(list.find());
        assertThat(controller.post("/globalsetting/editFilterAddress", "filterId", list.group(1), "address",
                "AA-BB-CC-00-11-55", "description", "old"), containsString("\"success\":true"));
        Matcher address = Pattern.compile("\"addressId\":(\\d+)").matcher(controller.post("/globalsetting/macAddressList",
                "currentPage", "1", "currentPageSize", "10", "filters[filterId]", list.group(1)));
        assertTrue(address.find());
        assertThat(controller.post("/globalsetting/editFilterAddress", "filterId", list.group(1), "addressId",
                address.group(1), "address", "AA-BB-CC-00-11-66", "description", "new"), containsString("\"success\":true"));
        org.apache.poi.ss.usermodel.Sheet export = new org.apache.poi.hssf.usermodel.HSSFWorkbook(http.send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:8080/globalsetting/downloadFilterAddressFile?filterId="
                        + list.group(1))).GET().build(), HttpResponse.BodyHandlers.ofInputStream()).body()).getSheetAt(0);
        assertEquals(1, export.getLastRowNum());
        assertEquals("AA-BB-CC-00-11-66", export.getRow(1).getCell(0).getStringCellValue());
    }

    @Test
    public void anImportedSheetSkipsEmptyRowsAndRowsWithoutAnAddressInColumnA() throws Exception {
        Matcher list = Pattern.compile("\"value\":(\\d+)")
                .matcher(controller.post("/globalsetting/editFilterName", "name", "Imported"));
        assertTrue(list.find());
        org.apache.poi.hssf.usermodel.HSSFWorkbook wb = new org.apache.poi.hssf.usermodel.HSSFWorkbook();
        org.apache.poi.ss.usermodel.Sheet sheet = wb.createSheet();
        sheet.createRow(0).createCell(0).setCellValue("Mac Address");
        sheet.createRow(1).createCell(0).setCellValue("AA-BB-CC-00-22-01");
        sheet.createRow(2).setRowStyle(wb.createCellStyle());
        sheet.createRow(3).createCell(1).setCellValue("AA-BB-CC-00-22-02");
        java.io.ByteArrayOutputStream xls = new java.io.ByteArrayOutputStream();
        wb.write(xls);
        assertThat(upload("/globalsetting/uploadFilterAddressFile", "uploadFile", "macs.xls", "application/vnd.ms-excel",
                xls.toByteArray(), "name_filterId", list.group(1)), containsString("\"success\":true"));
        String addresses = controller.post("/globalsetting/macAddressList", "currentPage", "1", "currentPageSize", "10",
                "filters[filterId]", list.group(1));
        assertThat(addresses, containsString("\"totalRows\":1,"));
        assertThat(addresses, containsString("\"address\":\"AA-BB-CC-00-22-01\",\"description\":\"\""));
    }

    @Test
    public void ntpLookupAndFacebookGatewayAskTheirStandIns() throws Exception {
        Process ntp = standIn("ntp", "--port", "1123");
        Process facebook = standIn("facebook", "--port", "8099");
        try {
            Matcher time = Pattern.compile("\\{\"success\":true,\"message\":null,\"value\":(\\d+)\\}")
                    .matcher(controller.post("/globalsetting/getGmt", "ntpServerI", "127.0.0.1", "ntpServerII", ""));
            assertTrue(time.find());
            assertTrue(Math.abs(Long.parseLong(time.group(1)) - System.currentTimeMillis()) < 60000);
            assertThat(standInLog("ntp"), containsString("answered /127.0.0.1:"));

            Matcher gateway = Pattern.compile("\"success\":true,\"message\":\"Succeeded!\",\"value\":\\{\"error\":0,"
                    + "\"id\":\"(\\d+)\",\"secret\":\"\\w+\"").matcher(controller.post("/globalsetting/fbwificonfig"));
            assertTrue(gateway.find());
            assertThat(standInLog("facebook"), containsString("registered gateway " + gateway.group(1)));
            assertThat(controller.post("/globalsetting/fbwificonfigget", "id", gateway.group(1)),
                    containsString("\"success\":true,\"message\":\"Succeeded\",\"value\":{\"error\":0,\"id\":\""
                            + gateway.group(1) + "\",\"page\":{"));
        } finally {
            ntp.destroy();
            facebook.destroy();
        }
    }

    @Test
    public void subnetAccessRuleIsAddedEditedAndDeletedOnTheAp() throws Exception {
        adoptAp();
        assertThat(postJson("/globalsetting/refreshSubnetGroupDetail", "{\"groupName\":\"Lan\",\"mode\":\"permit\","
                + "\"subnets\":[{\"ipMask\":\"192.168.5.7/24\"}],\"exceptSubnets\":[{\"ipMask\":\"192.168.5.9/32\"}]}"),
                containsString("\"success\":true"));
        Matcher rule = Pattern.compile("\"id\":\"(\\w+)\",\"groupName\":\"Lan\"")
                .matcher(controller.post("/globalsetting/getAllSubnetGroups"));
        assertTrue(rule.find());
        assertThat(postJson("/globalsetting/refreshSubnetGroupDetail", "{\"groupId\":\"" + rule.group(1)
                + "\",\"groupName\":\"Lan2\",\"mode\":\"block\",\"subnets\":[{\"ipMask\":\"10.1.2.3/16\"}],"
                + "\"exceptSubnets\":[{\"ipMask\":\"10.1.9.9/32\"}]}"), containsString("\"success\":true"));
        assertThat(controller.post("/globalsetting/getSubnetGroupDetail", "groupId", rule.group(1)),
                containsString("\"groupName\":\"Lan2\",\"groupId\":\"" + rule.group(1) + "\",\"mode\":\"block\","
                        + "\"subnets\":[{\"ipMask\":\"10.1.0.0/16\"}],\"exceptSubnets\":[{\"ipMask\":\"10.1.9.9/32\"}]"));
        assertTrue(waitForLog("\"subnets\":[{\"ipAddr\":\"10.1.0.0\",\"ipMask\":16}],\"exceptSubnets\":[{\"ipAddr\":"
                + "\"10.1.9.9\",\"ipMask\":32}],\"mode\":\"block\""));
        assertThat(controller.post("/globalsetting/deleteSubnetGroup", "groupId", rule.group(1)),
                containsString("\"success\":true"));
        assertThat(controller.post("/globalsetting/getAllSubnetGroups"), not(containsString("Lan2")));
        assertTrue(waitForLog("\"operation\":2,\"ruleId\":\"" + rule.group(1) + "\",\"oldRuleName\":\"Lan2\""));
    }

    @Test
    public void portalSettingPictureAndFreePolicyAreSavedReadBackAndDeleted() throws Exception {
        adoptAp();
        assertThat(controller.post("/globalsetting/refreshPortalSetting", "portalName", "Staff", "authType",
                "No Authentication", "authTimeout", "0", "redirectEnable", "false", "portalTitle", "Hi", "ssid[]", "Lab"),
                containsString("\"success\":true"));
        Matcher portal = Pattern.compile("\"id\":\"(\\w+)\",\"index\":1,\"portalName\":\"Staff\"").matcher(
                controller.post("/globalsetting/getPortalSettingList", "currentPage", "1", "currentPageSize", "10"));
        assertTrue(portal.find());
        assertThat(controller.post("/globalsetting/savePortalSetting", "authType", "Simple Password", "password",
                "guestpass", "authTimeout", "1", "redirectEnable", "true", "redirectUrl", "http://127.0.0.1/x",
                "portalTitle", "Hello"), containsString("\"success\":true"));
        assertThat(controller.post("/globalsetting/getPortalSetting", "portalSettingID", portal.group(1)),
                containsString("\"authDuration\":28800,\"dailyLimitEnable\":null,\"httpsRedirectEnable\":null,"
                        + "\"redirectEnable\":true,\"redirectUrl\":\"http://127.0.0.1/x\""));
        assertTrue(waitForLog("\"portalConfigList\":[{\"authType\":1,\"password\":\"guestpass\",\"authTimeout\":1,"
                + "\"redirect\":true,\"redirectUrl\":\"http://127.0.0.1/x\""));

        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB),
                "png", png);
        assertThat(upload("/globalsetting/addAdvertiseImg?type=1", "file", "bg.png", "image/png", png.toByteArray()),
                containsString("{\"success\":true"));
        assertThat(get("/globalsetting/getPortalSetting"), containsString("_Default_background.png\""));
        assertTrue(Files.isRegularFile(controller.home.resolve("data/portal/Default_background.png")));

        assertThat(controller.post("/globalsetting/savePolicy", "name", "Dns", "enable", "true", "port", "53",
                "sourceMac", "aa-bb-cc-00-00-01", "destinationIp", "10.0.0.77", "destinationRange", "24"),
                containsString("\"success\":true"));
        assertThat(controller.post("/globalsetting/policyList", "currentPage", "1", "currentPageSize", "10"),
                containsString("\"name\":\"Dns\",\"sourceIpRange\":null,\"sourceIp\":null,\"sourceRange\":null,"
                        + "\"destinationIpRange\":\"10.0.0.0/24\",\"destinationIp\":null,\"destinationRange\":null,"
                        + "\"sourceMac\":\"AA-BB-CC-00-00-01\",\"port\":53,\"enable\":true"));
        assertTrue(waitForLog("\"portalFreePolicy\":[{\"operation\":1,\"dstIp\":\"10.0.0.77\",\"dstMask\":24"));

        assertThat(controller.post("/globalsetting/delPortalSetting", "portalID", portal.group(1)),
                containsString("\"success\":true"));
        assertThat(controller.post("/globalsetting/getPortalSettingList", "currentPage", "1", "currentPageSize", "10"),
                containsString("\"totalRows\":0"));
    }

    @Test
    public void portalWebUiPictureAndElementAreStoredReadBackAndDeleted() throws Exception {
        byte[] picture = "picture\u0001\u0002".getBytes(StandardCharsets.UTF_8);
        Matcher id = Pattern.compile("\"value\":\"(\\w+)\"").matcher(controller.post("/globalsetting/portalPictureUpload",
                "img", "data:image/png;base64," + java.util.Base64.getEncoder().encodeToString(picture)));
        assertTrue(id.find());
        assertTrue(java.util.Arrays.equals(picture, http.send(HttpRequest.newBuilder(URI.create(
                "http://127.0.0.1:8080/globalsetting/portalPictureLoad?fileId=" + id.group(1))).GET().build(),
                HttpResponse.BodyHandlers.ofByteArray()).body()));
        assertThat(controller.post("/globalsetting/portalUIElementAdd", "portalId", "p1", "name", "Page",
                "backgroundPictureId", id.group(1), "welcomeInfo", "Hi", "adEnable", "true", "adPictureIdList", ""),
                containsString("\"success\":true"));
        assertThat(get("/globalsetting/portalUIElementGet?portalId=p1"), containsString("\"backgroundPictureId\":\""
                + id.group(1) + "\",\"logoPictureId\":null,\"adPictureIdList\":[\"\"],\"portalId\":\"p1\",\"name\":\"Page\""));
        assertThat(controller.post("/globalsetting/portalUIElementDel", "portalId", "p1"), containsString("\"success\":true"));
        assertThat(get("/globalsetting/portalUIElementGet?portalId=p1"), containsString("\"value\":null"));
        assertTrue(http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8080/globalsetting/portalPictureLoad?fileId="
                + id.group(1))).GET().build(), HttpResponse.BodyHandlers.ofByteArray()).body().length == 0);
    }

    @Test
    public void profileTimeRangeAndApAssociationReachTheAp() throws Exception {
        adoptAp();
        Matcher profile = Pattern.compile("\"value\":(\\d+)")
                .matcher(controller.post("/globalsetting/editProfileName", "name", "Office"));
        assertTrue(profile.find());
        assertThat(controller.post("/globalsetting/saveProfileTime", "profileId", profile.group(1), "dayType", "Weekday",
                "allDay", "false", "startTimeH", "8", "startTimeM", "30", "endTimeH", "18", "endTimeM", "0"),
                containsString("\"success\":true"));
        assertThat(controller.post("/globalsetting/profileTimeList", "currentPage", "1", "currentPageSize", "10",
                "filters[profileId]", profile.group(1)), containsString("\"profileName\":\"Office\",\"dayType\":\"Weekday\""));
        assertTrue(waitForLog("\"profileName\":\"Office\",\"dayOpt\":\"Weekday\",\"dayMon\":1,\"dayTue\":1,\"dayWed\":1,"
                + "\"dayThu\":1,\"dayFri\":1,\"daySat\":0,\"daySun\":0,\"allTime\":0,\"startHour\":8,\"startMin\":30,"
                + "\"endHour\":18,\"endMin\":0"));
        Matcher ap = Pattern.compile("\"id\":\"(\\w+)\",\"index\":1,\"mac\":\"" + AP + "\"")
                .matcher(controller.post("/globalsetting/getApList", "currentPage", "1", "currentPageSize", "10"));
        assertTrue(ap.find());
        assertThat(controller.post("/globalsetting/saveSchedulerAssociationAp", "id", ap.group(1), "profileId",
                profile.group(1), "schedulerAction", "1"), containsString("\"success\":true"));
        assertThat(controller.post("/globalsetting/getApList", "currentPage", "1", "currentPageSize", "10"),
                containsString("\"profileId\":" + profile.group(1) + ",\"schedulerAction\":true"));
        assertTrue(waitForLog("\"schedulerAssocAp\":{\"rule\":[{\"profileName\":\"Office\",\"mac\":\"" + AP
                + "\",\"action\":1,\"profileId\":" + profile.group(1) + "}"));
    }

    /** Starts the AP stand-in once, adopts it and waits until it is connected. */
    static synchronized void adoptAp() throws Exception {
        if (ap != null) {
            return;
        }
        ProcessBuilder pb = new ProcessBuilder(controller.root.resolve("stubs/ap").toString(), "--controller",
                "127.0.0.1", "--mac", AP, "--interval", "2", "--inform", "5");
        pb.environment().put("EAP_HOME", controller.home.toString());
        File log = controller.root.resolve("ap.log").toFile();
        ap = pb.redirectErrorStream(true).redirectOutput(log).start();
        long end = System.currentTimeMillis() + 60000;
        while (!controller.post("/monitor/getPendingAps").contains("\"mac\":\"" + AP + "\"")) {
            assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8),
                    System.currentTimeMillis() < end);
            Thread.sleep(500);
        }
        assertThat(controller.post("/monitor/adoptAp", "apId", AP, "username", "admin", "password", "admin"),
                containsString("\"success\":true"));
        // the setting recorded at adoption goes out with an inform and is answered
        assertTrue(waitForLog("SettingReplyHandler - delete finished record for mac :" + AP));
    }

    /**
     * Waits up to 150 s for the controller's log (where the packets sent to the AP are written) to
     * hold the text: the records go out with the AP's informs once its initial setting is settled.
     */
    static boolean waitForLog(String text) throws Exception {
        long end = System.currentTimeMillis() + 150000;
        while (!controller.logText().contains(text)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(500);
        }
        return true;
    }

    /** Starts stand-in stubs/NAME from the controller's jars, its output in NAME.log, and waits until it listens. */
    static Process standIn(String name, String... args) throws Exception {
        java.util.List<String> command = new java.util.ArrayList<>();
        command.add(controller.root.resolve("stubs/" + name).toString());
        command.addAll(java.util.Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.environment().put("EAP_HOME", controller.home.toString());
        Process process = pb.redirectErrorStream(true).redirectOutput(controller.root.resolve(name + ".log").toFile())
                .start();
        long end = System.currentTimeMillis() + 30000;
        while (!standInLog(name).contains("127.0.0.1:")) {
            assertTrue(standInLog(name), process.isAlive() && System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
        return process;
    }

    static String standInLog(String name) throws Exception {
        return new String(Files.readAllBytes(controller.root.resolve(name + ".log")), StandardCharsets.UTF_8);
    }

    static String postJson(String path, String json) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8080" + path))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    private static String saveSsid(String id, String name, String wlanId) throws Exception {
        return controller.post("/globalsetting/saveSsid", "id", id, "name", name, "band", "2.4GHz", "wlanId", wlanId,
                "securityMode", "3", "versionPsk", "2", "encryptionPsk", "3", "wirelessPasswordPsk", "officepass1",
                "updatePeriodPsk", "0", "vlanId", "0", "broadcast", "true", "isolation", "false",
                "accessControlRuleName", "None", "rateLimit.enable", "false", "rateLimit.downLimit", "0",
                "rateLimit.upLimit", "0");
    }

    private static String ssidList(String wlanId) throws Exception {
        return controller.post("/globalsetting/ssidList", "currentPage", "1", "currentPageSize", "10",
                "filters[wlanId]", wlanId);
    }
}
