/*
 * Checks WlanGroupService.saveWlanGroup and deleteWlanGroup with a fake group repository over the
 * groups list and fakes for the AP and SSID services that log their other calls in calls. The test
 * expects the default group of a radio to be found through mongoTemplate on an in-memory database
 * started once for the class, so the delete test inserts it there rather than into groups. The
 * delete test also checks call order: the APs are moved first, then the group's SSIDs deleted,
 * then the group itself.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;

import com.elranex.eap.Fakes;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.globalsetting.WlanGroup;
import com.elranex.eap.monitor.globalsetting.repo.WlanGroupRepository;
import com.elranex.eap.monitor.globalsetting.service.SsidSettingServiceI;
import com.elranex.eap.monitor.monitor.service.ApServiceI;

/**
 * WLAN groups: names unique per radio, the default group kept as it is, and a deleted group's
 * APs moved to the default group of their radio, its SSIDs deleted with it.
 */
public class WlanGroupServiceTest {

    /**
     * Started once for the class; service() hands its template to each service it builds.
     */
    @ClassRule
    public static final Fakes.Mongo DB = new Fakes.Mongo();

    private final List<WlanGroup> groups = new ArrayList<>();
    /**
     * Calls the fakes do not answer directly, each as method name and arguments, in call order.
     */
    private final List<String> calls = new ArrayList<>();

    @After
    public void noSite() {
        SiteHolder.setThreadSite(null);
    }

    WlanGroupService service() {
        // The site is set when the service is built, so each test gets it without a separate setup
        // method.
        SiteHolder.setThreadSite("site-a");
        WlanGroupService service = new WlanGroupService();
        Fakes.set(service, "mongoTemplate", DB.template());
        Fakes.set(service, "wlanGroupRepository", Fakes.of(WlanGroupRepository.class, (m, a) -> {
            switch (m) {
                case "findByWlanId": return groups.stream().filter(g -> g.getWlanId().equals(a[0])).findFirst().orElse(null);
                case "findBySiteAndRadioIdAndName":
                    // Matches radio (a[1]) and name (a[2]); the site argument a[0] is ignored.
                    return groups.stream().filter(g -> g.getRadioId().equals(a[1]) && g.getName().equals(a[2])).findFirst().orElse(null);
                case "save": groups.add((WlanGroup) a[0]); return a[0];
                // Any other repository call, such as delete, is logged with the group's wlanId,
                // which assumes its first argument is a WlanGroup.
                default: calls.add(m + " " + ((WlanGroup) a[0]).getWlanId()); return null;
            }
        }));
        Fakes.set(service, "apService", Fakes.of(ApServiceI.class, (m, a) -> {
            if (m.equals("getSiteAndWlanAdoptedAps")) {
                Ap ap = new Ap();
                // The AP id is built from the wlanId asked for, so the log shows which group's APs
                // were moved.
                ap.setId("ap-" + a[1]);
                return Arrays.asList(ap);
            }
            calls.add(m + " " + Arrays.asList(a));
            return null;
        }));
        // Every SSID service call is logged with its first argument.
        Fakes.set(service, "ssidService", Fakes.of(SsidSettingServiceI.class, (m, a) -> calls.add(m + " " + a[0])));
        return service;
    }

    static WlanGroup group(String wlanId, String name, int radioId, boolean isDefault) {
        WlanGroup g = new WlanGroup();
        g.setWlanId(wlanId);
        g.setName(name);
        g.setRadioId(radioId);
        g.setIsDefault(isDefault);
        g.setSite("site-a");
        return g;
    }

    @Test
    public void aNameIsTakenOncePerRadioAndTheDefaultGroupIsNeitherRenamedNorDeleted() {
        WlanGroupService service = service();
        groups.add(group("w-default", "Default", 0, true));
        groups.add(group("w-office", "Office", 0, false));
        // The same name on radio 0 is refused, while radio 1 leaves it free.
        assertThat(service.saveWlanGroup(group(null, "Office", 0, false)).getMessage(), equalTo("Wlan group Office is already exist."));
        assertTrue(service.saveWlanGroup(group(null, "Office", 1, false)).isSuccess());
        WlanGroup added = groups.get(2);
        // A new group gets a generated wlanId, a limit of eight SSIDs and the thread's site.
        assertTrue(added.getWlanId() != null && added.getMaxSsids() == 8 && added.getSite().equals("site-a"));
        // The default group keeps its name: editing it and deleting it are both refused.
        assertThat(service.saveWlanGroup(group("w-default", "Main", 0, true)).getMessage(), equalTo("Default wlan group can't be editd."));
        assertThat(service.deleteWlanGroup("w-default", false).getMessage(), equalTo("Default wlan group can't be deleted."));
        assertThat(groups.get(0).getName(), equalTo("Default"));
    }

    @Test
    public void aDeletedGroupsApsGoToTheDefaultGroupOfTheirRadioAndItsSsidsAreDeleted() {
        WlanGroup def = group("w-default-5", "Default", 1, true);
        // The default group of radio 1 is inserted into the database the service queries.
        DB.template().insert(def);
        groups.add(group("w-office", "Office", 1, false));
        assertTrue(service().deleteWlanGroup("w-office", false).isSuccess());
        // setWlanGroup received the AP, radio 1, the default group's id and false; then the SSIDs
        // of w-office were deleted, then the group.
        assertThat(calls, equalTo(Arrays.asList("setWlanGroup [ap-w-office, 1, w-default-5, false]",
                "deleteBySiteAndWlan w-office", "delete w-office")));
    }
}
