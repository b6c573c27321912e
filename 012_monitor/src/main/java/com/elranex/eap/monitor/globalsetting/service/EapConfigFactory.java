/*
 * Declares a factory whose methods each build one device-configuration object (SSID, portal, time,
 * QoS, scheduler, MAC filter, LED, mesh, rate-limit, roaming and similar types) and return it. The
 * data for each object comes from the arguments given, or from nothing when a method takes no
 * arguments. Several methods take a siteId string, while others take numeric keys such as
 * wlanIndex, apIfIndex, siteIndex or pid. Callers must supply whichever key each method declares.
 * Two methods return void: flushPendingConfig, and fillEapConfigBody, which works on an
 * EapConfigBody the caller passes in instead of returning a new one.
 */
package com.elranex.eap.monitor.globalsetting.service;

import com.elranex.eap.domain.eap.bean.ClientRateLimitSetting;
import com.elranex.eap.domain.eapsetting.ClientRateConfig;
import com.elranex.eap.domain.eapsetting.ClientRateLimit;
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
import com.elranex.eap.domain.eapstats.DeviceMisc;
import com.elranex.eap.domain.globalsetting.ManagementVlanSetting;
import com.elranex.eap.domain.globalsetting.SshSetting;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.globalsetting.UserAccountSetting;
import com.elranex.eap.domain.globalsetting.bean.RateLimit;
import com.elranex.eap.domain.mesh.bean.MeshConf;
import com.elranex.eap.domain.mesh.document.MeshSetting;
import com.elranex.eap.domain.mesh.pojo.ConfigChildAP;
import com.elranex.eap.domain.mesh.pojo.Mesh;
import com.elranex.eap.domain.message.body.EapConfigBody;
import com.elranex.eap.domain.roaming.json.IssuedRoamingInfo;

import java.util.List;

public interface EapConfigFactory {

	/**
	 * There are two ways to get an SsidConfig: here from an ssidId, a wlanIndex and a list of
	 * String group ids, and in the next method from a wlanIndex plus a siteId.
	 */
	SsidConfig createSsidConfig(int ssidId, int wlanIndex, List<String> groupIds);

	SsidConfig createSsidConfigByIndex(int wlanIndex, String siteId);

	WirelessAdvConfig createWirelessAdvConfig(Integer regionCode);

	List<PortalConfig> createPortalConfigs();

	LogConfig createLogConfig();

	TimeConfig createTimeConfig();

	/**
	 * createTimeConfig and createTimeZoneConfig both return TimeConfig and take no arguments, so
	 * callers choose between them by name rather than by signature.
	 */
	TimeConfig createTimeZoneConfig();

	PortalFreePolicyConfig createPortalFreePolicyConfig(Integer wlanIndex, List<String> groupIds, String siteId);

	QosConfig createQosConfig(Integer siteIndex);

	DaylightSaving createDaylightSavingConfig();

	UserAccountConfig createUserAccountConfig(UserAccountSetting userAccountSetting);

	SshConfig createSshConfig(SshSetting sshSetting);

	ManagementVlanConfig createManagementVlanConfig(ManagementVlanSetting managementVlanSetting);

	/**
	 * Scheduler and MAC filter configs share one parameter shape: interface indexes, Integer group
	 * ids (the SSID methods use String ids), and a plain Object whose expected class the signature
	 * does not state.
	 */
	SchedulerConfig createSchedulerConfig(Integer apIfIndex, Integer wlanIfIndex, List<Integer> groupIds, Object object);

	MacFilterConfig createMacFilterConfig(Integer apIfIndex, Integer wlanIfIndex, List<Integer> groupIds, Object object);

	SchedulerAssocConfig createSchedulerAssocConfig(List<String> assocDevs);

	SchedulerAssocAp createSchedulerAssocAp(List<String> aps);

	/**
	 * Returns a SchedulerAssocAp without taking an argument, unlike createSchedulerAssocAp, which
	 * takes a list of AP strings.
	 */
	SchedulerAssocAp createEmptySchedulerAssocAp();

	MacFilterAssocConfig createMacFilterAssocConfig(List<String> assocDevs);

	MacFilterGlobal createMacFilterGlobal(boolean enable);

	SchedulerGlobal createSchedulerGlobal(boolean enable, String siteId);

	Led createLedConfig(boolean ledOn);

	EapConfigBody createEapConfigBody(String siteId);

	SsidC createSsidC(Ssid ssid, int ifIndex);

	/**
	 * Takes nothing and returns nothing, so any effect it has lands on state held outside the
	 * call's arguments.
	 */
	void flushPendingConfig();

	/**
	 * Builds a single SsidRateLimit from an index, a RateLimit, a site and a pid; the list variant
	 * below takes only pid and siteId.
	 */
	SsidRateLimit createSsidRateLimit(int index, RateLimit rateLimit, String siteId, int pid);

	List<SsidRateLimit> createSsidRateLimitList(int pid,String siteId);

	ClientRateLimit createClientRateLimit(String botId, String mac, ClientRateLimitSetting clientSetting);

	ClientRateConfig createClientRateConfig(String siteId);

	/**
	 * There are three ways to get a Mesh: from a site id, from a template Mesh plus a site id, or
	 * from a stored MeshSetting through createMeshFromSetting.
	 */
	Mesh createMeshConfig(String siteId);

	List<ConfigChildAP> createChildApConfigs(MeshConf mesh, String siteId);

	Mesh createMeshFromTemplate(Mesh mesh, String siteId);

	IssuedRoamingInfo createIssuedRoamingInfo();

	Mesh createMeshFromSetting(MeshSetting meshSetting);

	/**
	 * Changes a caller-supplied EapConfigBody rather than returning one, and also receives
	 * DeviceMisc; createEapConfigBody is the returning counterpart and takes only a siteId.
	 */
	void fillEapConfigBody(EapConfigBody eapConfigBody, String siteId, DeviceMisc deviceMisc);



}
