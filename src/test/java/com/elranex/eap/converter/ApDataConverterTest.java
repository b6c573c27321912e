/*
 * Tests the static conversions of ApDataConverter. A portal setting becomes session-timeout and
 * daily-limit seconds, an inform's plain and portal-authorised clients become Client records, and
 * an inform's device and 5 GHz radio fields become monitor info, with a mesh status able to change
 * the wireless link.
 */
package com.elranex.eap.converter;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.junit.Assert.assertThat;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.domain.eap.bean.ApMonitorInfo;
import com.elranex.eap.domain.eapstats.ClientStats;
import com.elranex.eap.domain.eapstats.DeviceInfo;
import com.elranex.eap.domain.eapstats.MeshInfo;
import com.elranex.eap.domain.eapstats.WirelessInfo;
import com.elranex.eap.domain.globalsetting.PortalSetting;
import com.elranex.eap.domain.message.body.EapInformBody;

/**
 * What the monitor stores from an AP's inform, and the portal times sent to the APs.
 */
public class ApDataConverterTest {

    private static final String AP = "AA-BB-CC-00-11-66";

    /**
     * The custom fields are fixed at 1 day, 2 hours and 30 minutes, so a custom timeout is
     * expected as 86400 + 7200 + 1800 = 95400 seconds.
     */
    static PortalSetting portal(String authType, int timeout, boolean dailyLimit) {
        PortalSetting p = new PortalSetting();
        p.setAuthType(authType);
        p.setAuthTimeout(timeout);
        p.setPortalDay(1);
        p.setPortalHour(2);
        p.setPortalMin(30);
        p.setDailyLimitEnable(dailyLimit);
        return p;
    }

    static DeviceInfo device(boolean wirelessLinked) {
        DeviceInfo info = new DeviceInfo();
        info.setModel("AP-1");
        info.setModelVersion("1.0");
        info.setHardwareVersion("1.0");
        info.setFirmwareVersion("1.0.0");
        info.setIp("127.0.0.9");
        info.setWirelessLinked(wirelessLinked);
        return info;
    }

    @Test
    public void theSessionTimeoutIsAFixedDurationOrTheCustomDaysHoursAndMinutes() {
        // Per these asserts, timeout 0 gives one hour (3600), 3 gives seven days (604800) and 4
        // selects the custom fields. An unlisted value such as 9 gives 0.
        assertThat(ApDataConverter.getSessionTimeoutSeconds(portal("Voucher", 0, false)), equalTo(3600L));
        assertThat(ApDataConverter.getSessionTimeoutSeconds(portal("Voucher", 3, false)), equalTo(604800L));
        assertThat(ApDataConverter.getSessionTimeoutSeconds(portal("Voucher", 4, false)), equalTo(86400L + 7200L + 1800L));
        assertThat(ApDataConverter.getSessionTimeoutSeconds(portal("Voucher", 9, false)), equalTo(0L));
    }

    @Test
    public void aDailyLimitAppliesOnlyToAnOpenPortalWithTheLimitOn() {
        // With an open portal and the limit on, index 0 gives 1800 (30 minutes) and 3 gives 14400
        // (4 hours). The two cases outside that condition, limit off or a Voucher portal, both
        // give 28800 (8 hours).
        assertThat(ApDataConverter.getDailyLimitSeconds(portal("No Authentication", 0, true)), equalTo(1800L));
        assertThat(ApDataConverter.getDailyLimitSeconds(portal("No Authentication", 3, true)), equalTo(14400L));
        assertThat(ApDataConverter.getDailyLimitSeconds(portal("No Authentication", 1, false)), equalTo(28800L));
        assertThat(ApDataConverter.getDailyLimitSeconds(portal("Voucher", 1, true)), equalTo(28800L));
    }

    @Test
    public void portalClientsOfAnInformAreGuestsWhoseActiveTimeIsTheirAuthDuration() {
        ClientStats plain = new ClientStats();
        plain.setMac("11-22-33-44-55-01");
        plain.setRate("144.5");
        plain.setIp("127.0.0.20");
        plain.setActiveTime("0 days 00:10:00");
        ClientStats guest = new ClientStats();
        guest.setMac("11-22-33-44-55-02");
        guest.setRate("72");
        guest.setActiveTime("0 days 00:05:00");
        guest.setDuration("1 days 00:00:30");
        EapInformBody inform = new EapInformBody();
        inform.setClients(Arrays.asList(plain));
        inform.setPortalAuthClients(Arrays.asList(guest));

        // Plain clients come first in the list, then portal clients. 1234 is the last-seen time
        // stamped on them.
        List<Client> clients = ApDataConverter.toClients(AP, inform, 1234L);
        assertThat(clients.size(), equalTo(2));
        assertThat(clients.get(0).isGuest(), equalTo(false));
        // "0 days 00:10:00" is parsed as 10 × 60 = 600 seconds, and the rate text "144.5" becomes
        // the number 144.5.
        assertThat(clients.get(0).getDuration(), equalTo(600L));
        assertThat(clients.get(0).getRate(), equalTo(144.5));
        assertThat(clients.get(0).getLongIp(), equalTo(Long.valueOf((127L << 24) + 20)));
        // For a guest the fields change role. activeTime 00:05:00 becomes authDuration 300, and
        // duration "1 days 00:00:30" becomes 86400 + 30 = 86430.
        assertThat(clients.get(1).isGuest(), equalTo(true));
        assertThat(clients.get(1).getAuthDuration(), equalTo(Long.valueOf(300L)));
        assertThat(clients.get(1).getDuration(), equalTo(86430L));
        assertThat(clients.get(1).getLastSeen(), equalTo(Long.valueOf(1234L)));
    }

    @Test
    public void theInformsRadioSettingsAreParsedAndAMeshUplinkCountsAsLinked() {
        WirelessInfo radio = new WirelessInfo();
        radio.setChannel("36");
        radio.setTxRate("867.0");
        // The txRate "867.0" becomes the int 867 and "20dBm" keeps only its number, while the
        // channel stays text.
        radio.setTxPower("20dBm");
        EapInformBody inform = new EapInformBody();
        inform.setDeviceInfo(device(false));
        inform.setWSettings5G(radio);
        ApMonitorInfo info = ApDataConverter.fromInform(AP, inform);
        assertThat(info.getWp5g().getMaxTxRate(), equalTo(867));
        assertThat(info.getWp5g().getTxPower(), equalTo(20));
        assertThat(info.getWp5g().getActualChannel(), equalTo("36"));
        // The device reports no wireless link and there is no mesh info yet, so the AP is not
        // linked.
        assertThat(info.getWirelessLinked(), equalTo(false));

        MeshInfo mesh = new MeshInfo();
        // The same inform is reused, so each fromInform call reads the current mesh status. Status
        // 1 makes the AP linked despite its device flag, while status 2 leaves it unlinked.
        mesh.setStatus(1);
        inform.setMeshInfo(mesh);
        assertThat(ApDataConverter.fromInform(AP, inform).getWirelessLinked(), equalTo(true));
        mesh.setStatus(2);
        assertThat(ApDataConverter.fromInform(AP, inform).getWirelessLinked(), equalTo(false));
    }
}
