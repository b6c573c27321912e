/*
 * Static converters that turn stored EAP and controller objects (IP, trunk, LAN port, radio,
 * load-balance, traffic, rogue AP, client and subnet data) into the eapsetting and globalsetting
 * configuration objects, and back in the IP case. Each method builds a fresh target object, copies
 * or translates fields, and returns it without touching any shared state beyond the logger.
 * Callers must note that empty input is handled three ways: some methods log an error and return
 * null, some return null silently, and the client and subnet list methods return an empty list.
 */
package com.elranex.eap.mapper;

import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.domain.eap.RogueAp;
import com.elranex.eap.domain.eap.bean.EapTrafficStats;
import com.elranex.eap.domain.eap.bean.IpSetting;
import com.elranex.eap.domain.eap.bean.LanPortSetting;
import com.elranex.eap.domain.eap.bean.LoadBalance;
import com.elranex.eap.domain.eap.bean.Radio;
import com.elranex.eap.domain.eap.bean.RssiThreshold;
import com.elranex.eap.domain.eap.bean.TrunkSetting;
import com.elranex.eap.domain.eapsetting.BindVlanConfig;
import com.elranex.eap.domain.eapsetting.BindVlansEntry;
import com.elranex.eap.domain.eapsetting.ClientConfig;
import com.elranex.eap.domain.eapsetting.ClientControl;
import com.elranex.eap.domain.eapsetting.LanPortSettingsConfig;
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
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class EapSettingMapper {

    /**
     * Used only by the three LAN-port list converters, to report a null or empty port list before
     * they return null.
     */
    private static Logger log = LoggerFactory.getLogger(EapSettingMapper.class);

    /**
     * Copies both the static address fields and the fallback fields whatever the mode is, so the
     * result carries every value; only the mode goes through ConstVar.transferIpMode rather than
     * being copied directly. The argument must not be null.
     */
    public static LanSetting toLanSetting(IpSetting ipSetting) {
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

    /**
     * Reverse of toLanSetting, but it keeps only one group of fields: connType 0 uses the
     * five-argument constructor with static address, mask, gateway and both DNS servers, and
     * connType 1 uses the four-argument one with the fallback flag, address, mask and gateway. Any
     * other value, including a null connType, yields a default IpSetting.
     */
    public static IpSetting toIpSetting(LanSetting lanSetting) {
        if (Objects.equals(lanSetting.getConnType(), 0)) {
            return new IpSetting(lanSetting.getIpAddr(), lanSetting.getNetMask(), lanSetting.getGateway(), lanSetting.getPreferredDNS(), lanSetting.getAlternateDNS());
        } else if (Objects.equals(lanSetting.getConnType(), 1)) {
            return new IpSetting(lanSetting.getUseFallBack(), lanSetting.getFallBackIp(), lanSetting.getFallBackMask(), lanSetting.getFallbackGateway());
        }
        return new IpSetting();
    }

    public static TrunkConfig toTrunkConfig(TrunkSetting trunkSetting) {
        TrunkConfig trunkConfig = new TrunkConfig();
        // The target stores the switch as an int, so true becomes 1 and false becomes 0.
        trunkConfig.setEnable(trunkSetting.isEnable() ? 1 : 0);
        trunkConfig.setMode(trunkSetting.getMode());
        return trunkConfig;
    }

    /**
     * Produces one VLAN setting for the whole device from the first port whose supportVlan is
     * true; the break means later VLAN-capable ports are ignored. A null or empty list logs an
     * error and returns null, while a list with no VLAN-capable port returns an object whose VLAN
     * fields were never set.
     */
    public static BindVlanConfig toBindVlanConfig(List<LanPortSetting> lanPortSettings) {
        BindVlanConfig bindVlanConfig = null;
        if (lanPortSettings == null || lanPortSettings.size() <= 0) {
            log.error("Missing lanPortSettings");
        } else {
            bindVlanConfig = new BindVlanConfig();
            for (LanPortSetting lanPortSetting : lanPortSettings) {
                if (lanPortSetting.getSupportVlan()) {
                    // The target expects the strings "on" and "off" here, unlike
                    // toBindVlansEntries, which keeps the boolean.
                    bindVlanConfig.setLocalVlanEnable(lanPortSetting.getLocalVlanEnable() ? "on" : "off");
                    bindVlanConfig.setLocalVlanId(lanPortSetting.getLocalVlanId());
                    break;
                }
            }
        }
        return bindVlanConfig;
    }

    /**
     * Emits one entry per VLAN-capable port, in list order; for ports A (VLAN), B (no VLAN) and C
     * (VLAN) the result holds entries for A and C. A null or empty list logs an error and returns
     * null, but a list with no VLAN-capable port returns an empty list.
     */
    public static List<BindVlansEntry> toBindVlansEntries(List<LanPortSetting> lanPortSettings) {
        List<BindVlansEntry> bindVlansEntries = null;
        if (lanPortSettings == null || lanPortSettings.size() <= 0) {
            log.error("Missing lanPortSettings");
        } else {
            bindVlansEntries = new ArrayList<>();
            for (LanPortSetting lanPortSetting : lanPortSettings) {
                if (lanPortSetting.getSupportVlan()) {
                    BindVlansEntry entry = new BindVlansEntry();
                    entry.setLanPort(lanPortSetting.getLanPort());
                    entry.setLocalVlanEnable(lanPortSetting.getLocalVlanEnable());
                    entry.setLocalVlanId(lanPortSetting.getLocalVlanId());
                    bindVlansEntries.add(entry);
                }
            }
        }
        return bindVlansEntries;
    }

    /**
     * Same filtering pattern as toBindVlansEntries, but it keys on PoE support and carries only
     * the port and its PoE-out switch. Null or empty input logs an error and returns null, and no
     * PoE port gives an empty list.
     */
    public static List<LanPortSettingsConfig> toLanPortSettingsConfigs(List<LanPortSetting> lanPortSettings) {
        List<LanPortSettingsConfig> lanPortSettingsConfigs = null;
        if (lanPortSettings == null || lanPortSettings.size() <= 0) {
            log.error("Missing lanPortSettings");
        } else {
            lanPortSettingsConfigs = new ArrayList<>();
            for (LanPortSetting lanPortSetting : lanPortSettings) {
                if (lanPortSetting.getSupportPoe()) {
                    LanPortSettingsConfig lanPortSettingsConfig = new LanPortSettingsConfig();
                    lanPortSettingsConfig.setLanPort(lanPortSetting.getLanPort());
                    lanPortSettingsConfig.setPoeOutEnable(lanPortSetting.getPoeOutEnable());
                    lanPortSettingsConfigs.add(lanPortSettingsConfig);
                }
            }
        }
        return lanPortSettingsConfigs;
    }

    public static RogueApGlobal toRogueApGlobal(boolean enable){
        RogueApGlobal rogueApGlobal=new RogueApGlobal();
        rogueApGlobal.setEnable(enable);
        return rogueApGlobal;
    }

    /**
     * Channel, channel width and radio mode arrive as strings and are parsed here, so a
     * non-numeric value throws NumberFormatException. The radio id is 0 for the 5G radio and 1
     * otherwise.
     */
    public static WirelessBasicConfig toWirelessBasicConfig(Radio radio, boolean is5gRadio){
        WirelessBasicConfig config=new WirelessBasicConfig();
        config.setChannel(Integer.valueOf(radio.getChannel()));
        config.setRadioEnable(radio.isRadioEnable());
        config.setChanWidth(Integer.valueOf(radio.getChannelWidth()));
        config.setRadioId(is5gRadio ? 0 : 1);
        config.setTxPower(radio.getTxPower());
        config.setWirelessMode(Integer.valueOf(radio.getRadioMode()));
        // Mode 2 is rewritten to 6 only on the non-5G radio. For example, radioMode "2" with
        // is5gRadio false ends with wirelessMode 6, while the same mode on the 5G radio stays 2.
        if(Integer.parseInt(radio.getRadioMode())== 2 && !is5gRadio){
            config.setWirelessMode(6);
        }
        return config;
    }

    /**
     * Uses the same radio-id rule as toWirelessBasicConfig (5G is 0, otherwise 1), so the two must
     * change together. The maximum associated clients value comes from getMaxClients.
     */
    public static LoadBalanceConfig toLoadBalanceConfig(LoadBalance loadBalance, boolean is5gRadio){
        LoadBalanceConfig config=new LoadBalanceConfig();
        config.setEnable(loadBalance.isEnable());
        config.setMaxAssocClient(loadBalance.getMaxClients());
        config.setRadioId(is5gRadio ? 0 : 1);
        return config;
    }

    public static ClientConfig toClientConfig(boolean unauth, String clientMac){
        ClientConfig clientConfig=new ClientConfig();
        clientConfig.setUnauth(unauth);
        clientConfig.setClientMac(clientMac);
        return clientConfig;
    }

    /**
     * A null input returns null instead of an empty stats object. Otherwise the ten receive and
     * transmit counters are copied one for one.
     */
    public static EapTrafficStats toEapTrafficStats(TrafficStats trafficStats){
        if(trafficStats==null){
            return null;
        }

        EapTrafficStats eapTrafficStats=new EapTrafficStats();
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

    /**
     * Null or empty input returns null without logging. Each rogue AP keeps only its MAC address
     * and trusted flag, which is stored as trust.
     */
    public static List<RogueApConfig> toRogueApConfigs(List<RogueAp> rogueAps){
        if(rogueAps==null || rogueAps.isEmpty()){
            return null;
        }

        List<RogueApConfig> configs=new ArrayList<>();
        for(RogueAp rogueAp:rogueAps){
            RogueApConfig config=new RogueApConfig();
            config.setMac(rogueAp.getMac());
            config.setTrust(rogueAp.isTrusted());
            configs.add(config);
        }
        return configs;
    }

    /**
     * A null threshold yields null, so callers must check before use. Otherwise the enable flag
     * and threshold value are copied.
     */
    public static RadioRssi toRadioRssi(RssiThreshold rssiThreshold){
        if(rssiThreshold==null){
            return null;
        }

        RadioRssi radioRssi=new RadioRssi();
        radioRssi.setEnable(rssiThreshold.isEnable());
        radioRssi.setThreshold(rssiThreshold.getThreshold());
        return radioRssi;
    }

    /**
     * Never returns null: a null or empty client list gives an empty list. Every entry gets the
     * MAC address and a fixed operation of 0.
     */
    public static List<ClientControl> toClientControls(List<Client> clients){
        List<ClientControl> accessClientsEntries = new ArrayList<>();
        if (!CollectionUtils.isEmpty(clients)) {
            for (Client client : clients) {
                ClientControl clientControl=new ClientControl();
                clientControl.setClientMac(client.getMac());
                clientControl.setOperation(0);
                accessClientsEntries.add(clientControl);
            }
        }
        return accessClientsEntries;
    }

    /**
     * Flattens each AccessSubnet's nested subnet into a Subnet of address and mask. An entry whose
     * getSubnet() is null makes this throw, and null or empty input gives an empty list.
     */
    public static List<Subnet> toSubnets(List<AccessSubnet> accessSubnets){
        List<Subnet> subnets = new ArrayList<>();
        if (!CollectionUtils.isEmpty(accessSubnets)) {
            for (AccessSubnet accessSubnet : accessSubnets) {
                Subnet subnet=new Subnet(accessSubnet.getSubnet().getIpAddr(), accessSubnet.getSubnet().getIpMask());
                subnets.add(subnet);
            }
        }
        return subnets;
    }

    /**
     * Maps each group to one rule: the group id becomes the rule id and the group name becomes the
     * rule name, and mode, subnets and except-subnets carry over. The operation is fixed at 1,
     * unlike the 0 set in toClientControls. Null or empty input gives an empty list.
     */
    public static List<AccessControlRule> toAccessControlRules(List<AccessSubnetGroup> accessSubnetGroup){
        List<AccessControlRule> accessControlRules = new ArrayList<>();
        if (!CollectionUtils.isEmpty(accessSubnetGroup)) {
            for (AccessSubnetGroup subnetGroup : accessSubnetGroup) {
                AccessControlRule accessControlRule=new AccessControlRule();
                accessControlRule.setRuleId(subnetGroup.getId());
                accessControlRule.setRuleName(subnetGroup.getGroupName());
                accessControlRule.setMode(subnetGroup.getMode());
                accessControlRule.setOperation(1);
                accessControlRule.setSubnets(subnetGroup.getSubnets());
                accessControlRule.setExceptSubnets(subnetGroup.getExceptSubnets());
                accessControlRules.add(accessControlRule);
            }
        }
        return accessControlRules;
    }

    /**
     * Builds the default SSH setting for a site: disabled, port 22, with the fixed key "ssh".
     */
    public static SshSetting toSshSetting(String site){
        SshSetting sshSetting=new SshSetting();
        sshSetting.setSshenable(false);
        sshSetting.setSshserverPort(22);
        sshSetting.setKey("ssh");
        sshSetting.setSite(site);
        return sshSetting;

    }

    /**
     * Builds the default management VLAN setting for a site: disabled, VLAN id 1, with the fixed
     * key "managementVlan".
     */
    public static ManagementVlanSetting toManagementVlanSetting(String site){
        ManagementVlanSetting managementVlanSetting=new ManagementVlanSetting();
        managementVlanSetting.setManagementVlanEnable(false);
        managementVlanSetting.setManagementVlanId(1);
        managementVlanSetting.setKey("managementVlan");
        managementVlanSetting.setSite(site);
        return managementVlanSetting;

    }

    /**
     * Copies only the user name and password into a new object, so any other field of the source
     * is left at its default in the result.
     */
    public static UserAccountSetting copyUserAccountSetting(UserAccountSetting sourceUseAccountSetting){
        UserAccountSetting setting=new UserAccountSetting();
        setting.setUserName(sourceUseAccountSetting.getUserName());
        setting.setPassword(sourceUseAccountSetting.getPassword());
        return setting;
    }

}
