/*
 * Stateless static factory methods that turn domain beans into the eapsetting, globalsetting and
 * bean types used elsewhere, and build default global settings for a site. Each method creates a
 * fresh target, copies selected fields and sometimes recodes values: booleans become 1/0 or
 * "on"/"off", and the is2g flag becomes radio id 0 or 1. Methods differ on missing input. Some
 * return null, others an empty list, and a few read their argument without any check.
 */
package com.elranex.eap.builder;

import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.domain.eap.RogueAp;
import com.elranex.eap.domain.eap.bean.BindVlan;
import com.elranex.eap.domain.eap.bean.EapTrafficStats;
import com.elranex.eap.domain.eap.bean.IpSetting;
import com.elranex.eap.domain.eap.bean.LoadBalance;
import com.elranex.eap.domain.eap.bean.Radio;
import com.elranex.eap.domain.eap.bean.RssiThreshold;
import com.elranex.eap.domain.eap.bean.TrunkSetting;
import com.elranex.eap.domain.eapsetting.BindVlanConfig;
import com.elranex.eap.domain.eapsetting.BindVlansEntry;
import com.elranex.eap.domain.eapsetting.ClientConfig;
import com.elranex.eap.domain.eapsetting.ClientControl;
import com.elranex.eap.domain.eapsetting.LanSetting;
import com.elranex.eap.domain.eapsetting.LoadBalanceConfig;
import com.elranex.eap.domain.eapsetting.RadioRssi;
import com.elranex.eap.domain.eapsetting.RogueApConfig;
import com.elranex.eap.domain.eapsetting.RogueApGlobal;
import com.elranex.eap.domain.eapsetting.TrunkConfig;
import com.elranex.eap.domain.eapsetting.WirelessBasicConfig;
import com.elranex.eap.domain.eapstats.TrafficStats;
import com.elranex.eap.domain.globalsetting.AccessSubnet;
import com.elranex.eap.domain.globalsetting.AccessSubnetGroup;
import com.elranex.eap.domain.globalsetting.ManagementVlanSetting;
import com.elranex.eap.domain.globalsetting.SshSetting;
import com.elranex.eap.domain.globalsetting.UserAccountSetting;
import com.elranex.eap.domain.globalsetting.bean.AccessControlRule;
import com.elranex.eap.domain.globalsetting.bean.Subnet;
import com.elranex.eap.util.ConstVar;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.CollectionUtils;

public class SettingObjectBuilder {
    /**
     * Copies the configured address, mask, gateway and both DNS servers plus the three fallback
     * fields. The connection mode is converted through ConstVar.transferIpMode rather than copied.
     */
    public static LanSetting newLanSetting(IpSetting ipSetting) {
        LanSetting lanSetting = new LanSetting();
        lanSetting.setConnType(ConstVar.transferIpMode(ipSetting.getMode()));
        lanSetting.setUseFallBack(ipSetting.isFallback());
        lanSetting.setFallBackIp(ipSetting.getFallbackIp());
        lanSetting.setFallBackMask(ipSetting.getFallbackMask());
        lanSetting.setFallbackGateway(ipSetting.getFallbackGate());
        lanSetting.setIpAddr(ipSetting.getConfigIp());
        lanSetting.setNetMask(ipSetting.getConfigMask());
        lanSetting.setGateway(ipSetting.getConfigGate());
        lanSetting.setPreferredDNS(ipSetting.getPreferredDNS());
        lanSetting.setAlternateDNS(ipSetting.getAlternateDNS());
        return lanSetting;
    }

    public static TrunkConfig newTrunkConfig(TrunkSetting trunkSetting) {
        TrunkConfig tc = new TrunkConfig();
        // The target stores the flag as an int: true becomes 1, false becomes 0.
        tc.setEnable(trunkSetting.isEnable() ? 1 : 0);
        tc.setMode(trunkSetting.getMode());
        return tc;
    }

    /**
     * Only the first entry of the list is read, so the list must hold at least one entry. Its
     * boolean enable flag becomes the string "on" or "off".
     */
    public static BindVlanConfig newBindVlanConfig(BindVlan bindVlan) {
        BindVlanConfig bc = new BindVlanConfig();
        bc.setLocalVlanEnable(bindVlan.getBindVlansEntries().get(0).getLocalVlanEnable() ? "on" : "off");
        bc.setLocalVlanId(bindVlan.getBindVlansEntries().get(0).getLocalVlanId());
        return bc;
    }

    /**
     * No new list is built; callers get whatever the bean's getter returns.
     */
    public static List<BindVlansEntry> newBindVlansEntries(BindVlan bindVlan) {
        return bindVlan.getBindVlansEntries();
    }

    public static RogueApGlobal newRogueApGlobal(boolean enable) {
        RogueApGlobal rogueApGlobal = new RogueApGlobal();
        rogueApGlobal.setEnable(enable);
        return rogueApGlobal;
    }

    /**
     * The radio id is 0 when is2g is true and 1 otherwise. Channel, channel width and mode are
     * each passed through Integer.valueOf.
     */
    public static WirelessBasicConfig newWirelessBasicConfig(Radio radio, boolean is2g) {
        WirelessBasicConfig wirelessBasicConfig = new WirelessBasicConfig();
        wirelessBasicConfig.setChannel(Integer.valueOf(radio.getChannel()));
        wirelessBasicConfig.setRadioEnable(radio.isRadioEnable());
        wirelessBasicConfig.setChanWidth(Integer.valueOf(radio.getChannelWidth()));
        wirelessBasicConfig.setRadioId(is2g ? 0 : 1);
        wirelessBasicConfig.setTxPower(radio.getTxPower());
        wirelessBasicConfig.setWirelessMode(Integer.valueOf(radio.getRadioMode()));
        // on the 5GHz radio, mode 2 is sent to the device as mode 6
        if (Integer.valueOf(radio.getRadioMode()) == 2 && !is2g) {
            // Example: radio mode 2 with is2g false ends as 6. The same mode with is2g true stays
            // 2, and any other mode keeps the value set above.
            wirelessBasicConfig.setWirelessMode(6);
        }
        return wirelessBasicConfig;
    }

    public static LoadBalanceConfig newLoadBalanceConfig(LoadBalance lb, boolean is2g) {
        LoadBalanceConfig loadBalanceConfig = new LoadBalanceConfig();
        loadBalanceConfig.setEnable(lb.isEnable());
        loadBalanceConfig.setMaxAssocClient(lb.getMaxClients());
        // Same radio id rule as newWirelessBasicConfig: 0 when is2g is true, else 1.
        loadBalanceConfig.setRadioId(is2g ? 0 : 1);
        return loadBalanceConfig;
    }

    public static ClientConfig newClientConfig(boolean unauth, String clientMac) {
        ClientConfig clientConfig = new ClientConfig();
        clientConfig.setUnauth(unauth);
        clientConfig.setClientMac(clientMac);
        return clientConfig;
    }

    public static EapTrafficStats newEapTrafficStats(TrafficStats trafficStats) {
        // A null source yields null rather than an empty stats object. Otherwise all ten rx/tx
        // counters are copied field by field.
        if (trafficStats == null) {
            return null;
        }
        EapTrafficStats eapTrafficStats = new EapTrafficStats();
        eapTrafficStats.setRxBytes(trafficStats.getRxBytes());
        eapTrafficStats.setRxDroppedBytes(trafficStats.getRxDroppedBytes());
        eapTrafficStats.setRxDroppedPackets(trafficStats.getRxDroppedPackets());
        eapTrafficStats.setRxErrors(trafficStats.getRxErrors());
        eapTrafficStats.setRxPackets(trafficStats.getRxPackets());
        eapTrafficStats.setTxBytes(trafficStats.getTxBytes());
        eapTrafficStats.setTxDroppedBytes(trafficStats.getTxDroppedBytes());
        eapTrafficStats.setTxDroppedPackets(trafficStats.getTxDroppedPackets());
        eapTrafficStats.setTxErrors(trafficStats.getTxErrors());
        eapTrafficStats.setTxPackets(trafficStats.getTxPackets());
        return eapTrafficStats;
    }

    public static List<RogueApConfig> newRogueApConfigList(List<RogueAp> raList) {
        // Null or empty input returns null, not an empty list, so callers must check for null.
        if (raList == null || raList.isEmpty()) {
            return null;
        }
        List<RogueApConfig> racList = new ArrayList<>();
        for (RogueAp ra: raList) {
            RogueApConfig rac = new RogueApConfig();
            rac.setMac(ra.getMac());
            // Only the MAC and the trusted flag are carried over.
            rac.setTrust(ra.isTrusted());
            racList.add(rac);
        }
        return racList;
    }

    public static RadioRssi newRadioRssi(RssiThreshold rt) {
        if (rt == null) {
            return null;
        }
        RadioRssi rr = new RadioRssi();
        rr.setEnable(rt.isEnable());
        rr.setThreshold(rt.getThreshold());
        return rr;
    }

    /**
     * Never returns null. Blocked clients come first, each turned into a ClientControl with
     * operation 0, and the unauthorised controls are then appended as given. Example: two blocked
     * clients and one unAuth entry give three items, the first two with operation 0.
     */
    public static List<ClientControl> newClientControlList(List<Client> blockClients, List<ClientControl> unAuthClients) {
        List<ClientControl> ccList = new ArrayList<>();
        if (!CollectionUtils.isEmpty(blockClients)) {
            for (Client c: blockClients) {
                ClientControl cc = new ClientControl();
                cc.setClientMac(c.getMac());
                cc.setOperation(0);
                ccList.add(cc);
            }
        }
        if (!CollectionUtils.isEmpty(unAuthClients)) {
            ccList.addAll(unAuthClients);
        }
        return ccList;
    }

    public static List<Subnet> newSubnetList(List<AccessSubnet> accessSubnets) {
        List<Subnet> subnets = new ArrayList<>();
        if (!CollectionUtils.isEmpty(accessSubnets)) {
            for (AccessSubnet as: accessSubnets) {
                // Each AccessSubnet must carry a non-null subnet, whose address and mask form the
                // new Subnet. A null or empty list gives an empty list.
                subnets.add(new Subnet(as.getSubnet().getIpAddr(), as.getSubnet().getIpMask()));
            }
        }
        return subnets;
    }

    /**
     * Each group becomes a rule with its id, name and mode copied and operation fixed at 1. The
     * subnet and exception lists are taken straight from the getters. Null or empty input gives an
     * empty list.
     */
    public static List<AccessControlRule> newSubnetGroups(List<AccessSubnetGroup> accessSubnetGroups) {
        List<AccessControlRule> subnetGroups = new ArrayList<>();
        if (!CollectionUtils.isEmpty(accessSubnetGroups)) {
            for (AccessSubnetGroup asg: accessSubnetGroups) {
                AccessControlRule sg = new AccessControlRule();
                sg.setRuleId(asg.getId());
                sg.setRuleName(asg.getGroupName());
                sg.setMode(asg.getMode());
                sg.setOperation(1);
                sg.setSubnets(asg.getSubnets());
                sg.setExceptSubnets(asg.getExceptSubnets());
                subnetGroups.add(sg);
            }
        }
        return subnetGroups;
    }

    /**
     * Default SSH record for a site: disabled, port 22, stored under the fixed key "ssh".
     */
    public static SshSetting newDefaultSsh(String site) {
        SshSetting sshSetting = new SshSetting();
        sshSetting.setSshenable(false);
        sshSetting.setSshserverPort(22);
        sshSetting.setKey("ssh");
        sshSetting.setSite(site);
        return sshSetting;
    }

    /**
     * Default management VLAN record for a site: disabled, VLAN id 1, stored under the key
     * "managementVlan".
     */
    public static ManagementVlanSetting newDefaultVlan(String site) {
        ManagementVlanSetting setting = new ManagementVlanSetting();
        setting.setManagementVlanEnable(false);
        setting.setManagementVlanId(1);
        setting.setKey("managementVlan");
        setting.setSite(site);
        return setting;
    }

    /**
     * Copies only the user name and password into a new object. The password value is carried over
     * unchanged, and no other fields are set.
     */
    public static UserAccountSetting AdminPassCrypt(UserAccountSetting userAccountSetting) {
        UserAccountSetting newUserAcoountSetting = new UserAccountSetting();
        newUserAcoountSetting.setUserName(userAccountSetting.getUserName());
        newUserAcoountSetting.setPassword(userAccountSetting.getPassword());
        return newUserAcoountSetting;
    }
}
