/*
 * Checks the limit on portals using the external RADIUS auth type in
 * PortalSettingService.refreshPortalSetting. The repository fake answers findOne and
 * findByAuthType from the stored list and records each save in saved, while the SSID repository
 * and message builder return empty lists and the record service returns null. stored holds four
 * RADIUS portals and one local portal, so the checks sit exactly at the limit.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;

import com.elranex.eap.Fakes;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.globalsetting.PortalSetting;
import com.elranex.eap.monitor.globalsetting.repo.PortalSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.SsidRepository;
import com.elranex.eap.monitor.globalsetting.service.MessageObjectBuilderI;
import com.elranex.eap.monitor.record.service.RecordServiceI;

/**
 * Saving a portal: at most four portals use an external RADIUS server.
 */
public class PortalSettingServiceTest {

    /**
     * findByAuthType compares against this text, so it has to match the auth type the service
     * counts for the limit.
     */
    private static final String RADIUS = "External RADIUS Server";
    private static final String LIMIT = "EAP Controller supports up to 4 external RADIUS servers";

    /**
     * stored is what the repository already holds; saved collects only what the service saves in
     * this test.
     */
    private final List<PortalSetting> stored = new ArrayList<>();
    private final List<PortalSetting> saved = new ArrayList<>();

    @After
    public void noSite() {
        SiteHolder.setThreadSite(null);
    }

    PortalSettingService service() {
        PortalSettingService service = new PortalSettingService();
        Fakes.set(service, "portalSettingRepository", Fakes.of(PortalSettingRepository.class, (m, a) -> {
            switch (m) {
                // findOne matches by id; a portal with a null id finds nothing and is treated as
                // new.
                case "findOne": return stored.stream().filter(p -> p.getId().equals(a[0])).findFirst().orElse(null);
                case "findByAuthType": return stored.stream().filter(p -> p.getAuthType().equals(a[0])).collect(Collectors.toList());
                case "save": saved.add((PortalSetting) a[0]); return a[0];
                default: return null;
            }
        }));
        Fakes.set(service, "ssidRepository", Fakes.of(SsidRepository.class, (m, a) -> new ArrayList<>()));
        Fakes.set(service, "messageObjectBuilder", Fakes.of(MessageObjectBuilderI.class, (m, a) -> new ArrayList<>()));
        Fakes.set(service, "recordService", Fakes.of(RecordServiceI.class, (m, a) -> null));
        return service;
    }

    static PortalSetting portal(String id, String authType) {
        PortalSetting p = new PortalSetting();
        p.setId(id);
        p.setAuthType(authType);
        p.setSelectedSsid(new ArrayList<>());
        return p;
    }

    @Test
    public void aFifthRadiusPortalIsRefusedButAPortalAlreadyUsingRadiusIsStillSaved() {
        SiteHolder.setThreadSite("site-a");
        for (int i = 1; i <= 4; i++) {
            stored.add(portal("r" + i, RADIUS));
        }
        stored.add(portal("local", "Local User"));
        // With four RADIUS portals stored, both a new RADIUS portal and switching the local portal
        // to RADIUS are refused, since either would make a fifth.
        assertThat(service().refreshPortalSetting(portal(null, RADIUS)).getMessage(), equalTo(LIMIT));
        assertThat(service().refreshPortalSetting(portal("local", RADIUS)).getMessage(), equalTo(LIMIT));
        // Both refusals happen before any save.
        assertTrue(saved.isEmpty());

        // r2 already counts among the four, so saving it again does not raise the count and
        // succeeds; the saved copy takes the thread's site.
        assertTrue(service().refreshPortalSetting(portal("r2", RADIUS)).isSuccess());
        assertThat(saved.get(0).getId(), equalTo("r2"));
        assertThat(saved.get(0).getSite(), equalTo("site-a"));
    }
}
