/*
 * Declares builders that turn stored settings, radio ids and MAC lists into the eapsetting config
 * objects sent to access points. Most members return one config object per call.
 * createPortalConfig and createSsidRateLimits return lists. createGlobalConfigBody returns an
 * EapConfigBody for a single device MAC.
 */
package com.elranex.eap.monitor.globalsetting.service;

import com.elranex.eap.domain.eapsetting.DaylightSaving;
import com.elranex.eap.domain.eapsetting.Led;
import com.elranex.eap.domain.eapsetting.LogConfig;
import com.elranex.eap.domain.eapsetting.MacFilterAssocConfig;
import com.elranex.eap.domain.eapsetting.MacFilterConfig;
import com.elranex.eap.domain.eapsetting.MacFilterGlobal;
import com.elranex.eap.domain.eapsetting.ManagementVlanConfig;
import com.elranex.eap.domain.eapsetting.PortalConfig;
import com.elranex.eap.domain.eapsetting.PortalFreePolicyConfig;
import com.elranex.eap.domain.eapsetting.QosConfig;
import com.elranex.eap.domain.eapsetting.SchedulerAssocAp;
import com.elranex.eap.domain.eapsetting.SchedulerAssocConfig;
import com.elranex.eap.domain.eapsetting.SchedulerConfig;
import com.elranex.eap.domain.eapsetting.SchedulerGlobal;
import com.elranex.eap.domain.eapsetting.SshConfig;
import com.elranex.eap.domain.eapsetting.SsidC;
import com.elranex.eap.domain.eapsetting.SsidConfig;
import com.elranex.eap.domain.eapsetting.SsidRateLimit;
import com.elranex.eap.domain.eapsetting.TimeConfig;
import com.elranex.eap.domain.eapsetting.UserAccountConfig;
import com.elranex.eap.domain.eapsetting.WirelessAdvConfig;
import com.elranex.eap.domain.globalsetting.ManagementVlanSetting;
import com.elranex.eap.domain.globalsetting.SshSetting;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.globalsetting.UserAccountSetting;
import com.elranex.eap.domain.globalsetting.bean.RateLimit;
import com.elranex.eap.domain.message.body.EapConfigBody;

import java.util.List;

/**
 * The interface to build daemon to ap messageObject
 * Interface Name: MessageObjectBuilderI
 *
 */
public interface MessageObjectBuilderI {

    /**
     * This overload is keyed by radio, VLAN id and a MAC list, while the overload below is keyed
     * by radio and SSID name, so callers pick one by the identifiers they hold.
     */
    SsidConfig createSsidConfig(int radioId, int vid,List<String> macs);

    /**
     * according to radioId and SsidName, return updated SsidConfig object
     * @param radioId radioId
     * @param ssidName target SsidName
     * @return SsidConfig object
     */
    SsidConfig createSsidConfig(int radioId, String ssidName);

    /**
     * Create wireless adv config by radio id, return its configurations under expert view.
     *
     * @param radioId the radio id
     * @return the wireless adv config
     */
    WirelessAdvConfig createWirelessAdvConfig(Integer radioId);


    /**
     * Returns a list rather than a single config, so one call can yield several portal configs.
     */
    List<PortalConfig> createPortalConfig();

    LogConfig createLogConfig();

    TimeConfig createTimeConfig();

    /**
     * Returns the same TimeConfig type as createTimeConfig, so either variant can go wherever a
     * TimeConfig is expected.
     */
    TimeConfig createPCTimeConfig();

    /**
     * The portalId ties the built free policy to one portal, alongside its index and MAC list.
     */
    PortalFreePolicyConfig createPortalFreePolicyConfig(Integer index, List<String> macs,String portalId);

    /**
     * According to qosType, return updated QosConfig object
     * @param qosType qosType
     * @return QosConfig object
     */
    QosConfig createQoSConfig(Integer qosType);


    DaylightSaving createDaylightSaving();

    UserAccountConfig createUserAccountConfig(UserAccountSetting userAccountSetting);

    SshConfig createSSHConfig(SshSetting sshSetting);

    ManagementVlanConfig createManagementVlanConfig(ManagementVlanSetting managementVlanSetting);

    /**
     * The time parameter is typed Object, so the compiler checks nothing about its value.
     * createMacFilterConfig below uses the same id, type, values and time shape.
     */
    SchedulerConfig createSchedulerConfig(Integer schedulerId,Integer type,List<Integer> values, Object time);

    MacFilterConfig createMacFilterConfig(Integer macFilterId,Integer type,List<Integer> values,Object time);

    SchedulerAssocConfig createSchedulerAssocConfig(List<String> apMacs);

    /**
     * One overload is limited to the given AP MACs and the one below takes no arguments.
     */
    SchedulerAssocAp createSchedulerAssocConfigAp(List<String> apMacs);

    SchedulerAssocAp createSchedulerAssocConfigAp();

    MacFilterAssocConfig createMacFilterAssocConfig(List<String> apMacs);

    MacFilterGlobal createMacFilterGlobal(boolean enable);

    /**
     * Unlike the MAC filter switch, the scheduler switch also takes a type string along with its
     * flag.
     */
    SchedulerGlobal createSchedulerGlobal(boolean enable,String type);

    Led creatLed(boolean enable);

    EapConfigBody createGlobalConfigBody(String eapMac);

    /**
     * Builds an SsidC from a stored Ssid together with the radio it applies to.
     */
    SsidC createSsidcBySsid(Ssid ssid,int radioId);

    /**
     * It is the only member that takes no arguments and returns nothing, so any effect it has
     * stays within the implementation.
     */
    void setNeedRefresh();

    SsidRateLimit createSsidRateLimit(int radioId,RateLimit rateLimit, String ssidName,int wlanId);

    /**
     * The singular form needs an explicit RateLimit and wlanId, while this list form takes only
     * the radio id and SSID name.
     */
    List<SsidRateLimit> createSsidRateLimits(int radioId,String ssidName);
}
