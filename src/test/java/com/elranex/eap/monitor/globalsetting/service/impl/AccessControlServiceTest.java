/*
 * Checks AccessControlService against in-memory fakes: refreshSubnetGroup validates and normalizes
 * each subnet, saves the group under the thread's site and writes the rule into a pending setting
 * record for each AP that getSiteAdoptedAps returns; deleteSubnetGroup removes the group, unbinds
 * the SSIDs using it and updates the pending record again. The fakes share state through the
 * test's fields: groups holds the saved groups by id, records holds the setting records by AP MAC,
 * and storedCount is the rule count the service is told. The site is set before each test and
 * cleared after, because the adopted-AP fake answers only for site-a.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.elranex.eap.Fakes;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.AccessSubnetGroup;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.globalsetting.bean.AccessControlRule;
import com.elranex.eap.domain.globalsetting.bean.StringSubnet;
import com.elranex.eap.domain.globalsetting.bean.Subnet;
import com.elranex.eap.domain.globalsetting.bean.SubnetGroupDetail;
import com.elranex.eap.domain.message.body.EapConfigBody;
import com.elranex.eap.domain.record.SettingRecord;
import com.elranex.eap.monitor.globalsetting.repo.SsidRepository;
import com.elranex.eap.monitor.globalsetting.repo.SubnetRepository;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.record.service.RecordServiceI;
import com.elranex.eap.util.common.JsonUtils;

/**
 * Access control rules: subnets are stored as network address and prefix, a site holds at most 16
 * rules, and each change is folded into the pending setting record of every adopted AP.
 */
public class AccessControlServiceTest {

    /**
     * MAC of the only adopted AP; setting records are keyed by it.
     */
    private static final String AP = "AA-BB-CC-00-22-01";

    private final Map<String, AccessSubnetGroup> groups = new HashMap<>();
    private final Map<String, SettingRecord> records = new HashMap<>();
    private final List<Ssid> ssidsSaved = new ArrayList<>();
    private final Ssid boundSsid = new Ssid();
    /**
     * What countByFilters reports as the site's rule count, independent of groups, so a test can
     * put the site at the limit without storing sixteen groups.
     */
    private long storedCount;

    @Before
    public void site() {
        SiteHolder.setThreadSite("site-a");
    }

    @After
    public void noSite() {
        SiteHolder.setThreadSite(null);
    }

    /**
     * Each call builds a new service, but all fakes write into this test's fields, so two services
     * in one test see the same groups and records.
     */
    AccessControlService service() {
        AccessControlService service = new AccessControlService();
        Fakes.set(service, "subnetRepo", Fakes.of(SubnetRepository.class, (m, a) -> {
            switch (m) {
                case "save":
                    AccessSubnetGroup g = (AccessSubnetGroup) a[0];
                    // New groups get ids g1, g2 and so on from the map size at save time, so the
                    // first save in a test is g1, which the tests look up directly.
                    if (g.getId() == null) {
                        g.setId("g" + (groups.size() + 1));
                    }
                    groups.put(g.getId(), g);
                    return g;
                case "findOne": return groups.get(a[0]);
                case "countByFilters": return storedCount;
                // Removes the map entry whose value equals the argument passed to delete.
                case "delete": groups.values().remove(a[0]); return null;
                case "findByGroupNameAndSite":
                    // Matches by name only; any site argument is ignored.
                    return groups.values().stream().filter(g2 -> g2.getGroupName().equals(a[0])).findFirst().orElse(null);
                default: return null;
            }
        }));
        Fakes.set(service, "ssidRepo", Fakes.of(SsidRepository.class, (m, a) -> {
            if (m.equals("save")) {
                ssidsSaved.add((Ssid) a[0]);
            }
            // Every rule is reported as bound to the single boundSsid, so a delete always has one
            // SSID to unbind.
            return m.equals("findByAccessControlRule") ? new ArrayList<>(Arrays.asList(boundSsid)) : null;
        }));
        Fakes.set(service, "apService", Fakes.of(ApServiceI.class, (m, a) -> {
            Ap ap = new Ap();
            ap.setMac(AP);
            // Only site-a has an adopted AP; any other site gets null.
            return m.equals("getSiteAdoptedAps") && "site-a".equals(a[0]) ? Arrays.asList(ap) : null;
        }));
        Fakes.set(service, "recordService", Fakes.of(RecordServiceI.class, (m, a) -> {
            if (m.equals("getRecord")) {
                return records.get(a[0]);
            }
            // getRecord returns the AP's last written record or null, and refreshRecord stores the
            // record it is given, so records always shows what the service last wrote for each AP.
            if (m.equals("refreshRecord") && a[0] instanceof SettingRecord) {
                records.put(((SettingRecord) a[0]).getApMac(), (SettingRecord) a[0]);
            }
            return null;
        }));
        return service;
    }

    /**
     * An allow rule with one except subnet whose host bits are set, so every save also exercises
     * normalization of except subnets.
     */
    static SubnetGroupDetail rule(String id, String name, String... subnets) {
        SubnetGroupDetail d = new SubnetGroupDetail(id, name, "allow", false);
        List<StringSubnet> list = new ArrayList<>();
        for (String s : subnets) {
            list.add(new StringSubnet(s));
        }
        d.setSubnets(list);
        d.setExceptSubnets(Arrays.asList(new StringSubnet("172.16.5.9/12")));
        return d;
    }

    /**
     * Reads back what the AP will receive: asserts the record is still PENDING and parses its JSON
     * content as EapConfigBody; with no record written it fails on the null.
     */
    List<AccessControlRule> pendingRules() {
        SettingRecord r = records.get(AP);
        assertThat(r.getStatus(), equalTo(SettingRecord.SettingStatus.PENDING));
        return JsonUtils.fromJson(r.getContent(), EapConfigBody.class).getAccessControlRules();
    }

    static String text(Subnet s) {
        return s.getIpAddr() + "/" + s.getIpMask();
    }

    @Test
    public void aRuleKeepsOnlyTheNetworkPartOfEachSubnetAndReachesTheAp() {
        assertTrue(service().refreshSubnetGroup(rule(null, "office", "192.168.1.77/24", "10.1.2.3/32", "10.200.3.4/9")).isSuccess());
        AccessSubnetGroup saved = groups.get("g1");
        assertThat(saved.getSite(), equalTo("site-a"));
        assertThat(text(saved.getSubnets().get(0)), equalTo("192.168.1.0/24"));
        assertThat(text(saved.getSubnets().get(1)), equalTo("10.1.2.3/32"));
        assertThat(text(saved.getSubnets().get(2)), equalTo("10.128.0.0/9"));
        assertThat(text(saved.getExceptSubnets().get(0)), equalTo("172.16.0.0/12"));
        AccessControlRule sent = pendingRules().get(0);
        // Operation 1 is what these tests expect for a rule the AP does not have yet; the delete
        // of a rule it has comes as 2.
        assertThat(sent.getOperation(), equalTo(1));
        assertThat(sent.getRuleName(), equalTo("office"));
        assertThat(text(sent.getSubnets().get(0)), equalTo("192.168.1.0/24"));
    }

    @Test
    public void aSubnetWithoutPrefixWithAPrefixOutsideOneTo32OrWithABadAddressIsRefusedAndNothingStored() {
        // One bad subnet after a good one refuses the whole rule: no prefix, prefix 0 or 33, a
        // non-numeric prefix, an octet above 255, and only three octets; the message quotes the
        // text as given.
        for (String bad : new String[] {"10.0.0.0", "10.0.0.0/0", "10.0.0.0/33", "10.0.0.0/x", "300.1.1.1/8", "10.0.0/8"}) {
            OperationResult r = service().refreshSubnetGroup(rule(null, "office", "192.168.1.0/24", bad));
            assertThat(bad, r.getMessage(), equalTo("Format of " + bad + " is illegal."));
        }
        // Each call used a fresh service, yet no group and no record appeared, so validation comes
        // before any save or send.
        assertTrue(groups.isEmpty());
        assertTrue(records.isEmpty());
    }

    @Test
    public void noRuleIsAddedOnceTheSiteHasSixteenNorOneWithATakenName() {
        // At 16 rules an add is refused; at 1 it goes through, and a second rule with the same
        // name is then refused although storedCount is unchanged.
        storedCount = 16;
        assertThat(service().refreshSubnetGroup(rule(null, "office", "10.0.0.0/8")).getMessage(),
                equalTo("You have reached the maximum number of Access Control rules"));
        storedCount = 1;
        assertTrue(service().refreshSubnetGroup(rule(null, "office", "10.0.0.0/8")).isSuccess());
        assertThat(service().refreshSubnetGroup(rule(null, "office", "11.0.0.0/8")).getMessage(),
                equalTo("Access Control rule 'office' is already exist."));
        assertThat(groups.size(), equalTo(1));
    }

    @Test
    public void anEditOfARuleTheApHasNotYetReceivedStaysAnAddAndItsDeletionDropsIt() {
        AccessControlService service = service();
        service.refreshSubnetGroup(rule(null, "office", "10.0.0.0/8"));
        // The record was never cleared, so the AP has not taken the add; the edit folds into it as
        // a single add with the new name and subnet instead of an add followed by an edit.
        assertTrue(service.refreshSubnetGroup(rule("g1", "office2", "10.9.0.0/16")).isSuccess());
        List<AccessControlRule> pending = pendingRules();
        assertThat(pending.size(), equalTo(1));
        assertThat(pending.get(0).getOperation(), equalTo(1));
        assertThat(pending.get(0).getRuleName(), equalTo("office2"));
        assertThat(text(pending.get(0).getSubnets().get(0)), equalTo("10.9.0.0/16"));

        // Binding the SSID to g1 makes the delete unbind it: rule set to None, access control off,
        // and the SSID saved exactly once.
        boundSsid.setAccessControlRule("g1");
        boundSsid.setAccessControl(true);
        assertTrue(service.deleteSubnetGroup("g1").isSuccess());
        // Deleting a rule whose add never reached the AP leaves nothing to send.
        assertTrue(pendingRules().isEmpty());
        assertThat(boundSsid.getAccessControlRule(), equalTo("None"));
        assertFalse(boundSsid.getAccessControl());
        assertThat(ssidsSaved.size(), equalTo(1));
    }

    @Test
    public void aRuleTheApHasThatIsEditedAndThenDeletedReachesItAsADeleteUnderTheNameItKnows() {
        AccessControlService service = service();
        service.refreshSubnetGroup(rule(null, "office", "10.0.0.0/8"));
        records.clear(); // the AP has applied the add
        // With the record cleared, the edit and the delete build a new pending record, and the
        // delete must name the rule as the AP last received it, office rather than office2.
        service.refreshSubnetGroup(rule("g1", "office2", "10.9.0.0/16"));
        assertTrue(service.deleteSubnetGroup("g1").isSuccess());
        List<AccessControlRule> pending = pendingRules();
        assertThat(pending.size(), equalTo(1));
        assertThat(pending.get(0).getOperation(), equalTo(2));
        assertThat(pending.get(0).getOldRuleName(), equalTo("office"));
    }

    @Test
    public void aRuleWithoutExceptSubnetsIsSaved() {
        SubnetGroupDetail d = rule(null, "office", "10.0.0.0/8");
        d.setExceptSubnets(null); // as getSubnetGroupDetail gives for a rule that has none
        assertTrue(service().refreshSubnetGroup(d).isSuccess());
        // A null except list is stored as an empty list.
        assertTrue(groups.get("g1").getExceptSubnets().isEmpty());
    }
}
