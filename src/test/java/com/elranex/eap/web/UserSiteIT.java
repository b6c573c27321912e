/*
 * Starts one controller for the class, completes the setup wizard and logs in through its shared
 * session, then exercises the user, role, mail setting and site endpoints. Url-encoded forms go
 * through controller.post; JSON bodies and GET requests go through send, on separate HttpClient
 * sessions made by logIn. Answers are checked as JSON text, and field pulls one quoted string
 * value out of an answer. The tests share the controller's state, so the counts checked cover the
 * wizard's admin and the Default site plus what the asserting test adds.
 */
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
 * Over HTTP: a second user and a role are created and listed, the mail server setting
 * is saved and read back, a site is added, listed and the session switches to it; a site with an
 * empty or too long name is refused with the code's message; a page past the last user is empty.
 */
public class UserSiteIT {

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

    /** A new session of its own (GET when body is null), for the JSON and GET endpoints. */
    static String send(HttpClient session, String path, String contentType, String body) throws Exception {
        // Without a body the builder's default GET is sent; otherwise the given content type and
        // body are POSTed. The body is returned whatever the status code.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:8080" + path));
        if (body != null) {
            request.header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body));
        }
        return session.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    static HttpClient logIn(String name, String password) throws Exception {
        // Each login gets a new client and cookie store, so its session stays apart from the
        // controller's and from other logins.
        HttpClient session = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        // A failed login stops the test here instead of at a later call. Name and password go into
        // the form without URL encoding, so they must not hold & or = characters.
        assertThat(send(session, "/login", "application/x-www-form-urlencoded", "name=" + name + "&password=" + password),
                containsString("\"success\":true"));
        return session;
    }

    static String field(String json, String before, String name) {
        // Finds before literally, then lazily the first string field called name after it with no
        // } in between, so within the same JSON object. Example: in
        // {"name":"labuser","roleName":"lab-viewer"}, before "name":"labuser" and name roleName
        // give lab-viewer. Only string values match.
        Matcher m = Pattern.compile(Pattern.quote(before) + "[^}]*?\"" + name + "\":\"([^\"]*)\"").matcher(json);
        assertTrue(name + " not found after " + before + " in " + json, m.find());
        return m.group(1);
    }

    @Test
    public void aRoleAndASecondUserAreCreatedAndListed() throws Exception {
        // JSON endpoints such as addRole are called through send with an admin session of their
        // own.
        HttpClient admin = logIn("admin", "adminpass1");
        assertThat(send(admin, "/user/addRole", "application/json",
                "{\"name\":\"lab-viewer\",\"description\":\"sees the lab\",\"permissions\":[\"read\"]}"),
                containsString("\"success\":true"));
        String roles = controller.post("/user/roleList", "searchKey", "lab-viewer");
        assertThat(roles, containsString("\"totalRows\":1"));
        assertThat(roles, containsString("\"permission\":\"read\""));
        // The role id is the first id string inside the data array, that of the single role found
        // by searchKey.
        String roleId = field(roles, "\"data\":[", "id");

        // URLEncoder turns the brackets of selectSites[] into %5B%5D.
        assertThat(controller.post("/user/addUser", "name", "labuser", "email", "lab@example.org", "password",
                "labpass123", "roleId", roleId, "roleName", "lab-viewer", "selectSites[]", "Default"),
                containsString("\"success\":true"));
        String users = controller.post("/user/userList");
        // Two users at this point: the wizard's admin and labuser; apiuser is only added below.
        assertThat(users, containsString("\"totalRows\":2"));
        assertThat(field(users, "\"name\":\"labuser\"", "roleName"), containsString("lab-viewer"));
        // A successful login as labuser shows its password was stored; userInfo is then fetched
        // with GET in that session.
        assertThat(send(logIn("labuser", "labpass123"), "/user/userInfo", null, null),
                containsString("\"email\":\"lab@example.org\""));
        // the same through the multi-control API, answered with the new user's name
        assertThat(send(admin, "/web/v1/controller", "application/json", "{\"method\":\"addUser\",\"params\":{"
                + "\"userName\":\"apiuser\",\"password\":\"apipass123\",\"email\":\"api@example.org\",\"roleId\":\""
                + roleId + "\",\"roleName\":\"lab-viewer\",\"selectSiteList\":[\"Default\"]}}"),
                containsString("\"result\":{\"userName\":\"apiuser\"}"));
        assertThat(controller.post("/user/userList"), containsString("\"name\":\"apiuser\""));
    }

    @Test
    public void aPagePastTheLastUserIsEmpty() throws Exception {
        // Page 9 at 10 per page lies past the few users of this controller; totalRows must still
        // be present while data holds no object.
        String users = controller.post("/user/userList", "currentPage", "9", "currentPageSize", "10");
        assertThat(users, containsString("\"totalRows\":"));
        assertThat(users, not(containsString("\"data\":[{")));
    }

    @Test
    public void theMailServerSettingIsSavedAndReadBack() throws Exception {
        assertThat(controller.post("/system/saveCsSetting", "smtpEnable", "true", "smtpServer", "127.0.0.1", "port",
                "2525", "sslEnable", "false", "authEnable", "true", "userName", "mailer", "password", "mailpass1",
                "senderAddress", "controller@example.org"), containsString("\"success\":true"));
        // Saved through the shared session's form post, read back with GET through a new admin
        // session.
        String setting = send(logIn("admin", "adminpass1"), "/system/getCsSetting", null, null);
        assertThat(setting, containsString("\"smtpEnable\":true"));
        assertThat(setting, containsString("\"smtpServer\":\"127.0.0.1\""));
        assertThat(setting, containsString("\"port\":2525"));
        assertThat(setting, containsString("\"userName\":\"mailer\""));
        // The password is expected back in the answer exactly as saved.
        assertThat(setting, containsString("\"password\":\"mailpass1\""));
        assertThat(setting, containsString("\"senderAddress\":\"controller@example.org\""));
    }

    @Test
    public void aSiteIsAddedListedAndTheSessionSwitchesToIt() throws Exception {
        assertThat(controller.post("/site/addSite", "userName", "admin", "name", "Lab Two"),
                containsString("\"success\":true"));
        // The site's key is its siteName field, found after the display name Lab Two; switchSite
        // and getUserSites take this key, not the display name.
        String siteKey = field(controller.post("/site/getAllSites"), "\"name\":\"Lab Two\"", "siteName");
        assertThat(controller.post("/site/getGridSites"), containsString("\"totalRows\":2"));

        // Switching answers with the key as value; the current site and the user's site list must
        // then both reflect it, with lastVisited true for the new site.
        assertThat(controller.post("/site/switchSite", "userName", "admin", "selectSite", siteKey),
                containsString("\"value\":\"" + siteKey + "\""));
        assertThat(controller.post("/hotspot/site/getCurrentSite"), containsString("\"name\":\"Lab Two\""));
        assertThat(controller.post("/site/getUserSites", "userName", "admin"),
                containsString("\"siteName\":\"" + siteKey + "\",\"systemDefault\":false,\"lastVisited\":true"));
    }

    @Test
    public void aSiteWithAnEmptyOrTooLongNameIsRefused() throws Exception {
        // An empty name gets the generic param error, while a 34-character name gets the length
        // message; Default must still be listed afterwards.
        assertThat(controller.post("/site/addSite", "userName", "admin", "name", ""),
                containsString("\"message\":\"Param error.\""));
        assertThat(controller.post("/site/addSite", "userName", "admin", "name", "a-site-name-longer-than-32-chars"
                + "-x"), containsString("Site name must be 1-32 characters."));
        assertThat(controller.post("/site/getAllSites"), containsString("\"siteName\":\"Default\""));
    }
}
