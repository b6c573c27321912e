/*
 * Checks SsidSettingService.saveSsid and checkApRadioMode against a fake SSID repository backed by
 * the stored list. The band sets the radio id, count fixes what the per-radio and WLAN group count
 * query returns, and wmmDisabled is what the global setting service reports for QoS WMM. Name
 * lookups match band and name only, and the security-mode lookup matches radio and mode only, so
 * each test steers a check by what it puts in stored. A refused save must leave saved empty.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.elranex.eap.Fakes;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.monitor.globalsetting.repo.MongoSequenceRepository;
import com.elranex.eap.monitor.globalsetting.repo.SsidRepository;
import com.elranex.eap.monitor.monitor.service.ApServiceI;

/**
 * The SSID rules: two bands, eight SSIDs per radio and WLAN group, unique names, one WEP SSID per
 * radio, and no TKIP or WEP SSID under 11n/11ac-only radios.
 */
public class SsidSettingServiceTest {

    private final List<Ssid> stored = new ArrayList<>();
    private final List<Ssid> saved = new ArrayList<>();
    /**
     * Returned for every SSID count query; 8 puts the radio at its limit, 1 leaves room.
     */
    private long count;
    /**
     * Answer of isQoSWmmDisabled for every radio; false until a test sets it.
     */
    private boolean wmmDisabled;

    @Before
    public void site() {
        SiteHolder.setThreadSite("site-a");
    }

    @After
    public void noSite() {
        SiteHolder.setThreadSite(null);
    }

    SsidSettingService service() {
        SsidSettingService service = new SsidSettingService();
        Fakes.set(service, "ssidRepository", Fakes.of(SsidRepository.class, (m, a) -> {
            switch (m) {
                case "countBySiteAndRadioIdAndWlanId": return count;
                case "findByBandAndNameAndSiteAndWlanId": case "findByBandAndNameAndSite":
                    // Both name queries ignore site and WLAN group and match band (a[0]) and name
                    // (a[1]).
                    return stored.stream().filter(s -> s.getBand().equals(a[0]) && s.getName().equals(a[1])).findFirst().orElse(null);
                case "findByRadioIdAndSecurityModeAndSiteAndWlanId":
                    return stored.stream().filter(s -> s.getRadioId() == (Integer) a[0] && s.getSecurityMode().equals(a[1])).findFirst().orElse(null);
                // Every SSID in stored is returned for any radio and group, so checkApRadioMode
                // sees all of them.
                case "findByRadioIdAndWlanId": return stored;
                case "save": saved.add((Ssid) a[0]); return a[0];
                default: return null;
            }
        }));
        // Every new sequence value is 7, so the integer id of a saved SSID is known in advance.
        Fakes.set(service, "mongoSequenceRepository", Fakes.of(MongoSequenceRepository.class, (m, a) -> 7));
        Fakes.set(service, "apService", Fakes.of(ApServiceI.class, (m, a) -> null));
        // Only isQoSWmmDisabled is overridden; its answer comes from the test's flag.
        Fakes.set(service, "globalSettingService", new GlobalSettingService() {
            @Override
            public boolean isQoSWmmDisabled(int radioId) {
                return wmmDisabled;
            }
        });
        return service;
    }

    static Ssid ssid(String id, String name, String band, int securityMode) {
        Ssid s = new Ssid();
        s.setId(id);
        s.setName(name);
        s.setBand(band);
        // 2.4GHz is radio 0 and any other band, including the refused 6GHz, radio 1.
        s.setRadioId(band.equals("2.4GHz") ? 0 : 1);
        s.setSecurityMode(securityMode);
        s.setWlanId("wlan-1");
        return s;
    }

    @Test
    public void anSsidOfAnotherBandANinthSsidOrATakenNameIsRefusedAndNotStored() {
        // A band other than 2.4GHz and 5GHz is refused whatever the count says.
        assertThat(service().saveSsid(ssid(null, "cafe", "6GHz", 0), 1, false, null).isSuccess(), equalTo(false));
        count = 8;
        assertThat(service().saveSsid(ssid(null, "cafe", "5GHz", 0), 1, false, null).getMessage(),
                equalTo("You have reached the maximum number of SSIDs."));
        count = 1;
        stored.add(ssid("s1", "cafe", "5GHz", 0));
        // A new SSID may not reuse a name on its band.
        assertThat(service().saveSsid(ssid(null, "cafe", "5GHz", 0), 1, false, null).getMessage(),
                equalTo("SSID with name cafe is already existed."));
        stored.add(ssid("s2", "lobby", "5GHz", 0));
        // An existing SSID (s1) may not be renamed to the name another SSID (s2) already holds.
        assertThat(service().saveSsid(ssid("s1", "lobby", "5GHz", 0), 1, false, null).getMessage(),
                equalTo("SSID with name lobby is already existed, can not rename."));
        assertTrue(saved.isEmpty());
    }

    @Test
    public void aRadioTakesOneWepSsidOnlyWhileTheOtherRadioStillMay() {
        // The stored 2.4GHz SSID uses security mode 1, the WEP case by the expected message, so
        // another one on radio 0 is refused while radio 1 has none yet.
        stored.add(ssid("s1", "old", "2.4GHz", 1));
        assertThat(service().saveSsid(ssid(null, "cafe", "2.4GHz", 1), 1, false, null).getMessage(),
                equalTo("Only one WEP security mode accepted."));
        assertTrue(service().saveSsid(ssid(null, "cafe", "5GHz", 1), 1, false, null).isSuccess());
        // The saved SSID took its integer id from the sequence and its site from the thread.
        assertThat(saved.get(0).getIdInt(), equalTo(7));
        assertThat(saved.get(0).getRadioId(), equalTo(1));
        assertThat(saved.get(0).getSite(), equalTo("site-a"));
    }

    @Test
    public void tkipOrWepSsidsOrWmmOffKeepARadioOutOf11nAnd11acOnlyModes() {
        // With encryptionPsk 2 the stored SSID makes radio mode 2 fail with the TKIP message; with
        // 3 the same check passes.
        Ssid tkip = ssid("s1", "cafe", "2.4GHz", 3);
        tkip.setEncryptionPsk(2);
        stored.add(tkip);
        assertThat(service().checkApRadioMode(2, 0, "wlan-1").getMessage(),
                equalTo("SSIDs TKIP encryption can't be in 11n only wireless mode."));
        tkip.setEncryptionPsk(3);
        assertTrue(service().checkApRadioMode(2, 0, "wlan-1").isSuccess());
        // Adding a WEP SSID makes radio mode 9 fail with the 11n/ac mixed message.
        stored.add(ssid("s2", "old", "2.4GHz", 1));
        assertThat(service().checkApRadioMode(9, 0, "wlan-1").getMessage(),
                equalTo("SSIDs WEP security can't be in 11n/ac mixed wireless mode."));
        // With WMM reported off, mode 8 is refused; mode 0 passes despite the same WEP SSID and
        // WMM setting.
        wmmDisabled = true;
        assertThat(service().checkApRadioMode(8, 0, "wlan-1").getMessage(),
                equalTo("QoS WMM disable can't be in 11ac only wireless mode."));
        assertTrue(service().checkApRadioMode(0, 0, "wlan-1").isSuccess());
    }
}
