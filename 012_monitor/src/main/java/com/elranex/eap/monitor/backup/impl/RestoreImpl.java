/*
 * Restores a controller from an uploaded, encrypted backup. The text is decrypted and parsed as
 * XML; for backups at version 3.0.0 or later, the real document is unpacked from a base64,
 * compressed attribute. The version is checked for compatibility, and each backup section is kept
 * in a static field. restoreFromFile then replaces sites, subnets, global settings, firmware
 * records, pictures, AP settings, users, operators, privileges, schedules, client block and
 * rate-limit state, hotspot users and vouchers, plus history and statistics for newer backups. The
 * order matters because later steps look up records written by earlier ones. Afterwards, adopted
 * APs absent from the backup are forgotten, mesh links are disconnected hop by hop, and APs still
 * needing configuration go to a background task with a timeout watcher, all inside the HostUtil
 * restoring flag set by restore.
 */
package com.elranex.eap.monitor.backup.impl;

import com.elranex.eap.cache.ApCacheService;
import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.account.User;
import com.elranex.eap.domain.cloud.ModelFw;
import com.elranex.eap.domain.cloud.ModelFw.DeviceCategory;
import com.elranex.eap.domain.eap.AlertInfo;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.domain.eap.ClientHistory;
import com.elranex.eap.domain.eap.LogInfo;
import com.elranex.eap.domain.eap.StatLifeClient;
import com.elranex.eap.domain.eap.StatRADaily;
import com.elranex.eap.domain.eap.StatRAHourly;
import com.elranex.eap.domain.eap.bean.AdoptInfo;
import com.elranex.eap.domain.eap.bean.BindVlan;
import com.elranex.eap.domain.eap.bean.ClientRateLimitSetting;
import com.elranex.eap.domain.eap.bean.IpSetting;
import com.elranex.eap.domain.eap.bean.LanPortSetting;
import com.elranex.eap.domain.eap.bean.LoadBalance;
import com.elranex.eap.domain.eap.bean.Location;
import com.elranex.eap.domain.eap.bean.Radio;
import com.elranex.eap.domain.eap.bean.RssiThreshold;
import com.elranex.eap.domain.eap.bean.SsidOverride;
import com.elranex.eap.domain.eap.bean.TrunkSetting;
import com.elranex.eap.domain.eapstats.DeviceMisc;
import com.elranex.eap.domain.email.MailServer;
import com.elranex.eap.domain.globalsetting.AccessSubnet;
import com.elranex.eap.domain.globalsetting.AccessSubnetGroup;
import com.elranex.eap.domain.globalsetting.BandSteering;
import com.elranex.eap.domain.globalsetting.ControllerSetting;
import com.elranex.eap.domain.globalsetting.FreeAuthenticationPolicy;
import com.elranex.eap.domain.globalsetting.GlobalEnable;
import com.elranex.eap.domain.globalsetting.HistoryRetentionSetting;
import com.elranex.eap.domain.globalsetting.LogSetting;
import com.elranex.eap.domain.globalsetting.ManagementVlanSetting;
import com.elranex.eap.domain.globalsetting.PortalSetting;
import com.elranex.eap.domain.globalsetting.Profile;
import com.elranex.eap.domain.globalsetting.QosSetting;
import com.elranex.eap.domain.globalsetting.SshSetting;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.globalsetting.StationMacList;
import com.elranex.eap.domain.globalsetting.UserAccountSetting;
import com.elranex.eap.domain.globalsetting.Wireless;
import com.elranex.eap.domain.globalsetting.WlanGroup;
import com.elranex.eap.domain.hotspot.LocalUser;
import com.elranex.eap.domain.hotspot.Operator;
import com.elranex.eap.domain.hotspot.Voucher;
import com.elranex.eap.domain.mesh.bean.MeshRelation;
import com.elranex.eap.domain.mesh.document.MeshSetting;
import com.elranex.eap.domain.portal.Guest;
import com.elranex.eap.domain.portal.PortalWebUIPicture;
import com.elranex.eap.domain.roaming.document.RoamingSetting;
import com.elranex.eap.domain.scheduler.AutoBackupSchedule;
import com.elranex.eap.domain.scheduler.RebootSchedule;
import com.elranex.eap.domain.scheduler.bean.TaskType;
import com.elranex.eap.domain.site.Privilege;
import com.elranex.eap.domain.site.Site;
import com.elranex.eap.domain.system.CSSetting;
import com.elranex.eap.monitor.backup.RestoreService;
import com.elranex.eap.monitor.backup.timeout.RestoreTimeoutTask;
import com.elranex.eap.monitor.cloudkey.service.CloudKeyService;
import com.elranex.eap.monitor.compatibility.service.DbCompatibilityService;
import com.elranex.eap.monitor.globalsetting.repo.OldSubnetRepository;
import com.elranex.eap.monitor.globalsetting.repo.ProfileRepository;
import com.elranex.eap.monitor.globalsetting.repo.StationMacListRepository;
import com.elranex.eap.monitor.globalsetting.repo.SubnetRepository;
import com.elranex.eap.monitor.globalsetting.repo.WlanGroupRepository;
import com.elranex.eap.monitor.globalsetting.repo.impl.BandSteeringRepository;
import com.elranex.eap.monitor.globalsetting.service.FreeAuthPolicyService;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingService;
import com.elranex.eap.monitor.globalsetting.service.PortalPictureService;
import com.elranex.eap.monitor.globalsetting.service.ProfileService;
import com.elranex.eap.monitor.globalsetting.service.SsidService;
import com.elranex.eap.monitor.globalsetting.service.StationMacListService;
import com.elranex.eap.monitor.globalsetting.service.SubnetGroupService;
import com.elranex.eap.monitor.globalsetting.service.WlanGroupService;
import com.elranex.eap.monitor.hotspot.repo.OperatorRepository;
import com.elranex.eap.monitor.hotspot.service.LocalUserServiceI;
import com.elranex.eap.monitor.hotspot.service.OperatorServiceI;
import com.elranex.eap.monitor.hotspot.service.VoucherServiceI;
import com.elranex.eap.monitor.mesh.repo.MeshSettingRepository;
import com.elranex.eap.monitor.mesh.repo.StatMeshInfoRepository;
import com.elranex.eap.monitor.mesh.service.MeshTopologyService;
import com.elranex.eap.monitor.monitor.repo.ClientRepository;
import com.elranex.eap.monitor.monitor.repo.StatLifeClientRepository;
import com.elranex.eap.monitor.monitor.service.AlertService;
import com.elranex.eap.monitor.monitor.service.ApManageService;
import com.elranex.eap.monitor.monitor.service.ClientHistoryService;
import com.elranex.eap.monitor.monitor.service.ClientService;
import com.elranex.eap.monitor.monitor.service.ClientStatService;
import com.elranex.eap.monitor.monitor.service.LogService;
import com.elranex.eap.monitor.monitor.service.MapService;
import com.elranex.eap.monitor.monitor.service.ModelFwService;
import com.elranex.eap.monitor.portal.service.GuestService;
import com.elranex.eap.monitor.record.service.VersionManager;
import com.elranex.eap.monitor.roaming.repo.IRoamingSettingRepository;
import com.elranex.eap.monitor.site.service.SiteService;
import com.elranex.eap.monitor.task.service.ScheduleOperations;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.repo.site.SiteRepository;
import com.elranex.eap.user.session.LoginStateChecker;
import com.elranex.eap.user.service.CSSettingService;
import com.elranex.eap.user.service.MailServerService;
import com.elranex.eap.user.service.PrivilegeServiceI;
import com.elranex.eap.user.service.RoleService;
import com.elranex.eap.user.service.UserService;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.CompressionUtil;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.crypto.CipherStreams;
import com.elranex.eap.util.file.FileUtil;
import com.elranex.eap.util.region.ChannelFrequencies;
import com.elranex.eap.util.region.RegionCodes;
import com.elranex.eap.util.restore.RestoreIpChangeSet;
import com.elranex.eap.util.restore.RestoreUtil;
import com.elranex.eap.util.state.HostUtil;
import com.elranex.eap.util.state.VersionChecker;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.codec.binary.Base64;
import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.xml.sax.SAXException;

/**
 * The static fields below hold the parsed backup for one restore, so every instance and every call
 * shares them. parseBackupXml fills them, the restore steps read them, and clearRestoreState
 * empties them after the AP phase or when a step throws.
 */
@Component("oldRestoreService")
public class RestoreImpl implements RestoreService {
	
	/**
	 * Backup file root element
	 */
	private static Element rootElement = null;
	
	/**
	 * Element about ap settings
	 */
	private static Element apsElement = null;
	
	/**
	 * Element about hotspot settings
	 */
	private static Element hotspotElement = null;
	
	/**
	 * Backup version
	 */
	private static String restoreVersion = null;

	/**
	 * Element about global settings
	 */
	private static Element globalElement = null;
	
	/**
	 * Element about site settings
	 */
	private static Element siteElement = null;
	
	/**
	 * Element about privilege settings
	 */
	private static Element privilegeElement = null;
	
	/**
	 * Element about local user settings
	 */
	private static Element localUserElement = null;
	
	/**
	 * Element about voucher settings
	 */
	private static Element voucherElement = null;
	
	/**
	 * Element about client settings
	 */
	private static Element clientSettingsElement = null;
	
	/**
	 * key: site name, value: region codes
	 */
	private static Map<String, Integer> regionCodes = new HashMap<>();
	
	/**
	 * MACs of backup APs accepted by restoreApSettings. After the restore steps, an adopted AP
	 * whose MAC is listed here is kept, and its MAC is removed from the list; any adopted AP not
	 * listed is forgotten.
	 */
	private static List<String> backupApMacs = new ArrayList<>();
	
	/**
	 * Snapshot of hop and child MACs for the APs adopted before the restore. buildMeshRelations
	 * rebuilds it at the start of each restore, and it is read afterwards to order forgets and
	 * mesh disconnects.
	 */
	private static List<MeshRelation> meshRelations = new ArrayList<>();
	
	@Autowired
    ApManageService apService;
	
	@Autowired
	private FreeAuthPolicyService freeAuthService;

	@Autowired
	private GlobalSettingService globalSettingService;

	@Autowired
	private ProfileService profileService;

	@Autowired
	private SsidService ssidService;

	@Autowired
	private StationMacListService stationMacListService;

	/**
	 * A second injection of the GlobalSettingService type. restoreGlobalSettings reads the current
	 * user account setting through this one and saves the restored one through
	 * globalSettingService.
	 */
	@Autowired
	private GlobalSettingService userAccountSettingService;

	/**
	 * Receives the MAC of each backup AP that is adopted with status 0 once the restore steps
	 * finish, instead of queueing that AP for the background task.
	 */
	@Autowired
	VersionManager recordService;
	
	@Autowired
    private UserService userService;
	
	@Autowired
	private RoleService roleService;
	
	@Autowired
	private CSSettingService csSettingService;
	
	@Autowired
	private MailServerService mailServerService;
	
	/**
	 * All schedules are deleted through this service twice per restore: once by clearSchedules
	 * before any step runs and again at the start of restoreSchedules.
	 */
	@Autowired
	private ScheduleOperations taskService;
	
	@Autowired
	private ClientService clientService;
	
	@Autowired
	private ClientRepository clientRepository;
	
	@Autowired
	private LocalUserServiceI localUserService;
	
	@Autowired
	private VoucherServiceI voucherService;
	
	@Autowired
	private StatLifeClientRepository statLifeClientRepository;
	
	@Autowired
	private ProfileRepository profileRepository;
	
	@Autowired
	private StationMacListRepository stationMacListRepository;
	
	@Autowired
	private DbCompatibilityService compatibilityService;
	
	@Autowired
	private SubnetGroupService subnetService;
	
	@Autowired
	private OperatorServiceI operatorService;
	
	@Autowired
	private OperatorRepository operatorRepository;
	
	@Autowired
	private SiteService siteService;
	
	@Autowired
	private SiteRepository siteRepository;
	
	@Autowired
	private PrivilegeServiceI privilegeService;
	
	@Autowired
	private WlanGroupService wlanGroupService;
	
	@Autowired
	private WlanGroupRepository wlanGroupRepository;
	
	/**
	 * Same repository type as siteRepository; restoreSites saves the restored and default sites
	 * through this field.
	 */
	@Autowired
	private SiteRepository siteStore;
	
	@Autowired
	private OldSubnetRepository oldSubnetRepository;
	
	@Autowired
	private SubnetRepository subnetRepository;

	@Autowired
	private BandSteeringRepository bandSteeringRepository;

	@Autowired
	private PortalPictureService pictureService;

	@Autowired
	private MeshSettingRepository meshSettingRepository;

	@Autowired
	private IRoamingSettingRepository roamingSettingRepository;
	
	/**
	 * Used both to push rate-limit changes for individual clients and to add restored hourly,
	 * daily and lifetime client statistics.
	 */
	@Autowired
	private ClientStatService rateLimitService;
	
	@Autowired
	private StatMeshInfoRepository statMeshInfoRepository;
	
	@Autowired
	private MeshTopologyService meshService;
	
	@Autowired
	private AlertService alertService;
	
	@Autowired
	private LogService logService;
	
	@Autowired
	private ClientHistoryService clientHistoryService;
	
	@Autowired
	private GuestService portalService;
	
	@Autowired
	private MapService mapService;
	
	@Autowired
	private CloudKeyService cloudKeyService;
	
	@Autowired
	private ModelFwService modelFwService;
	
	/**
	 * Logger named after the runtime class of this bean.
	 */
	Logger log = LoggerFactory.getLogger(this.getClass());
	/**
	 * netty.properties is loaded once, at class initialization, and shared by all instances.
	 */
	private static final Configuration nettyConfig = ConfigurationLoader.load("netty.properties");
	/**
	 * Parsed at class initialization. A missing or non-numeric restore.timeout makes
	 * Integer.parseInt throw, so the class fails to initialize; the value is handed to
	 * RestoreTimeoutTask when APs are queued.
	 */
	private static final int restoreTimeout = Integer.parseInt(nettyConfig.getProperty("restore.timeout"));

	/** 
     * 恢复数据
     */  
	@Override
    public OperationResponse restoreFromFile(String content) {  
		// A null or empty upload is rejected before decryption, so CipherStreams never sees it.
		if (content == null || content.equals("")) {
			return new OperationResponse(ResErrorCode.EMPTY_BACKUP_FILE);
		}
		
		OperationResponse response = null;

		// read content from file and parse it
		String data;
		// Decrypts the uploaded text with the key from CipherStreams.getKey; the result is the XML
		// that parseBackupXml reads.
		data = CipherStreams.decrypt(content, CipherStreams.getKey());
		// parseBackupXml fills the static section fields that every step below reads. A
		// non-success response for an unreadable, wrongly rooted, incompatible or incomplete
		// backup is returned unchanged.
		response = parseBackupXml(data);
		
		if (!response.success()) {
       		return response;
        }
		
		try {
			// Must run before restoreApSettings. For backups below 2.6.0 it rewrites AP MAC
			// attributes in the parsed document, so backupApMacs and the AP lookups use converted
			// MACs.
			convertLegacyMacs();
			// Empties the schedule table before any data is replaced; restoreSchedules later
			// deletes again and adds the backup's schedules.
			clearSchedules();

			// Must run before restoreApSettings overwrites AP records, because it reads hops and
			// mesh child MACs of the APs adopted right now.
			buildMeshRelations();
			
			// Sites come first: restoreUsers checks lastSite against them, and restorePrivileges
			// and assignDefaultPrivileges iterate over the restored site list.
			restoreSites(siteElement);
			// Access subnet groups must exist before restoreGlobalSettings, whose SSID step
			// resolves each access-control rule by group name and site.
			restoreAccessSubnets(rootElement);
			// Fills wlan groups, profiles, SSIDs and regionCodes. restoreApSettings then reads
			// these through restoreApSite, restoreApAssociation, restoreSsidOverrides and the
			// region check in restoreApDetails.
			restoreGlobalSettings(globalElement);
			restoreModelFw(rootElement);
			restorePictures(rootElement);
			// Also fills backupApMacs, which the reconciliation after this try block depends on.
			restoreApSettings(apsElement);
			// Users must precede privileges, because restorePrivileges takes each privilege's role
			// from the user of that name.
			restoreUsers(rootElement);
			restoreOperators(hotspotElement);
			restorePrivileges(privilegeElement);
			
			// The client steps that follow each take their own snapshot of current clients, so
			// block and rate-limit restores do not see each other's matches.
			restoreSchedules(rootElement);
			restoreBlockClients(rootElement);
			restoreLocalUsers(localUserElement);
			restoreVouchers(voucherElement);
			restoreClientRateLimits(clientSettingsElement);
			
			// Stored mesh statistics are dropped after the AP records have been rewritten.
			clearMeshInfo();
			
			// 3.0.0加入的模块
			if(CommonUtils.versionToInt(restoreVersion) >= 
				CommonUtils.versionToInt("3.0.0")) {				
				// These sections are read only when restoreVersion compares at or above 3.0.0;
				// older backups leave maps, history, logs, alerts, guests and statistics as they
				// are.
				restoreMaps(rootElement);
				restoreClientHistory(rootElement);
				restoreLogs(rootElement);
				restoreAlerts(rootElement);
				restoreGuests(rootElement);
				restoreStats(rootElement);
				restoreStatClients(rootElement);
				
				// Cloud key data is restored only when CommonUtils does not report the cloud key
				// as disabled.
				if (!CommonUtils.isCloudKeyDisabled()) {
					restoreCloudKey(rootElement);	
				}
			}
			
			// Runs after all data is written, with the backup's version, so the compatibility
			// service sees the restored collections.
			compatibilityService.restoreDb(restoreVersion);
			
			HostUtil.refreshAfterRestore();
		} catch (Exception e) {
			// Any exception from the steps above ends up here. The parsed static state is cleared
			// and RESTORE_FAILED is returned. Records written by earlier steps stay in place, and
			// the forget and reconfiguration phase below is not run.
			clearRestoreState();
			return new OperationResponse(ResErrorCode.RESTORE_FAILED);
		}
		
		// Reconciles the adopted APs, as they are after the restore steps, against backupApMacs.
		List<Ap> adoptAps = apService.getAdoptAps();
		List<Ap> restoreApList = new ArrayList<>();
		List<String> forgetApMacList = new ArrayList<>();
		
		if (!CollectionUtils.isEmpty(adoptAps)) {
			for (Ap ap : adoptAps) {
				String mac = ap.getMac();
				log.debug("AP mac is {}", mac);
				if (containsMac(mac, backupApMacs)) {
					log.debug("{} exist in backup file", mac);
					// An AP in the backup with status 0 only gets its version record refreshed.
					// Any other status puts it in restoreApList for the background task. For
					// example, backup APs A with status 0 and B with status 1 give one
					// refreshVersion call and a queue of one.
					if (ap.getStatus() == 0) {
					    recordService.refreshVersion(mac);
					} else {
						restoreApList.add(ap);
					}
	                	
					// Each matched MAC is taken out of backupApMacs, so a MAC can match at most
					// one adopted AP.
					backupApMacs.remove(mac);
				} else {
					log.debug("Forget AP {}", mac);
					// An adopted AP that is not in the backup is marked to be forgotten.
					forgetApMacList.add(ap.getMac());
				}
			}
		}
		
		if (!CollectionUtils.isEmpty(meshRelations)) {
			// Entries are walked in the order RestoreImplHopComparator gives. lastHop starts from
			// the first entry, so no pause happens before it.
			Collections.sort(meshRelations, new RestoreImplHopComparator(this));
			int lastHop = meshRelations.get(0).getHop();
			for (MeshRelation meshRelation : meshRelations) {
				int hop = meshRelation.getHop();
				// Pauses 5 seconds each time the hop value drops below the previous entry's. For
				// hops 3, 3, 2, 1, the loop pauses before the 2 and before the 1.
				if (hop < lastHop) {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
					    log.warn(e.toString(), e);
					}
				}
				lastHop = hop;
				// An AP marked for forgetting that appears in the mesh relations is forgotten
				// here, in mesh order. It is then taken off forgetApMacList, so forgetApsByHop
				// does not handle it again. A kept AP with recorded children instead gets a batch
				// disconnect for those children.
				if (forgetApMacList.contains(meshRelation.getMac())) {
					Ap ap = apService.getApByMac(meshRelation.getMac());
					if (ap != null) {
						apService.forgetAp(ap.getId());
						forgetApMacList.remove(meshRelation.getMac());
					}
				} else {
				    if (!CollectionUtils.isEmpty(meshRelation.getChildApMacs())) {
				        log.debug("sendBatchDisconnectCommand: " + meshRelation.getMac() + " " + meshRelation.getHop());
	    				meshService.sendBatchDisconnectCommand(meshRelation.getMac(), meshRelation.getChildApMacs());
				    }
				}
			}
		}

		// MACs still left are those with no mesh relation, or whose AP record could not be found
		// above; they are forgotten in a single call.
		if (!CollectionUtils.isEmpty(forgetApMacList)) {
			apService.forgetApsByHop(forgetApMacList);
		}
		// Cleared only now, because containsMac above still needed backupApMacs.
		clearRestoreState();
		
		// When no AP needs background configuration, the response carries data=true, unlike the
		// plain SUCCESS returned when background work starts.
		if (CollectionUtils.isEmpty(restoreApList)) {
			Map<String, Object> resData = new HashMap<>();
			resData.put("data", true);
			return new OperationResponse(ResErrorCode.SUCCESS, resData);
		}
		
		// Two single-thread executors run the timeout watcher and the AP task side by side. The
		// method returns right after submitting them, without waiting for either.
		ExecutorService threadPool = Executors.newSingleThreadExecutor();
		ExecutorService timeoutService = Executors.newSingleThreadExecutor();
		
		int taskNum = restoreApList.size();
		// The task count equals the number of queued APs and is set before either task starts.
		RestoreUtil.setTaskCount(taskNum);
		timeoutService.execute(new RestoreTimeoutTask(restoreTimeout));
		
		threadPool.execute(new RestoreImplApTask(this, restoreApList, taskNum));
		
		return CommonResponses.SUCCESS;
		
	}
	
	/**
	 * Restore Controller data from file
	 */
	@Override
	public OperationResponse restore(HttpServletRequest request, HttpServletResponse response, ControlType type, JSONObject reqObj) throws Exception {
		// A second restore is refused while HostUtil reports one running. Otherwise the flag is
		// set here and cleared in the finally block.
		if (HostUtil.isRestoring()) {
			return new OperationResponse(ResErrorCode.RESTORE_IN_PROGRESS);
		}
		
		HostUtil.startRestore();
		
		try {
		log.debug("**************request:***************{}", request);
        // The whole upload is read into memory and decoded as UTF-8 before decryption.
        String content = new String(FileUtil.getUploadBytes(request),"UTF-8");
        // restoreFromFile does not throw for a failed restore; it returns an error response.
        // finishRestore in the finally block is reached on every path, including an exception
        // from readBody or an unchecked one thrown while parsing.
        OperationResponse res = restoreFromFile(content);
        
        // 更新登录状态中的当前站点为用户恢复后的最后站点
        String username = LoginStateChecker.getUserName(request.getSession().getId());
        // The name is looked up in the user table as it is after the restore. If it no longer
        // exists, no site is bound. restoreUsers has already replaced any lastSite that names a
        // missing site with Default.
        if (username != null) {
        	User user = userService.getUserByName(username);
        	if (user != null) {
        	    SiteHolder.bindSessionSite(request.getSession().getId(), user.getLastSite());
        	}
        }
        
        return res; 
		} finally {
			HostUtil.finishRestore();
		}
	}
	
	/**
	 * Returns a fixed response without reading the stream
	 */
	@Override
	public OperationResponse restoreFromStream(InputStream inputStream) {
		return CommonResponses.UNSUPPORTED;
	}
	
	/**
	 * Reloads netty.properties on every call, unlike restoreTimeout. A missing or non-numeric
	 * restore.threshold makes Integer.parseInt throw NumberFormatException.
	 */
	final int restoreThreshold() {
		String apRestoreThresold = ConfigurationLoader.load("netty.properties").getProperty("restore.threshold");
        return Integer.parseInt(apRestoreThresold);
    }
	
	/**
	 * Clear restore static data
	 */
	private void clearRestoreState() {
		// Resets the parsed sections, the backup version, backupApMacs and regionCodes.
		// meshRelations is left as is and is replaced by buildMeshRelations on the next restore.
		rootElement = null;
		hotspotElement = null;
		siteElement = null;
		privilegeElement = null;
		localUserElement = null;
		apsElement = null;
		globalElement = null;
		apsElement = null;
		rootElement = null;
		hotspotElement = null;
		localUserElement = null;
		hotspotElement = null;
		restoreVersion = null;
		clientSettingsElement = null;
		backupApMacs.clear();
		regionCodes.clear();
	}

	
	/**
	 * 恢复站点设置
	 */
	private void restoreSites(Element element) {
		// The config and stats of every existing site are deleted, and then all site records, so
		// the backup's sites replace the current ones instead of merging with them.
		List<Site> sites = siteService.getSites();
		for (Site site : sites) {
			siteService.deleteConfigBySite(site.getSiteName());
			siteService.deleteStatsBySite(site.getSiteName());
		}
		
		siteService.deleteAllSites();
		
		// The site section is one JSON list. When it is absent or empty, a single Default site
		// marked systemDefault is created, so the many Default fallbacks below always have a site
		// to refer to.
		if (element != null && !StringUtils.isEmpty(element.getText())) {
		    List<Site> list = JsonUtils.toList(element.getText(), Site.class);
		    if (list != null) {
		    	for (Site site : list) {
		    		// The id is cleared, so the stored record does not reuse the id carried in the
		    		// backup.
		    		site.setId(null);
		    		site.setName(site.getName());
		    		// Site names are stored escaped in the backup and are unescaped before saving;
		    		// the same is done for other user-entered names throughout the restore.
		    		site.setSiteName(StringUtil.unescape(site.getSiteName()));
					siteStore.save(site);
		    	}
		    }
		} else {
			Site site = new Site();
			site.setSystemDefault(true);
			site.setSiteName("Default");
            site.setName("Default");
			siteStore.save(site);
		}
	}
	
	/**
	 * Restore cs/mail/users
	 */
	private void restoreUsers(Element element) {
		
		// parseBackupXml already requires a users element, but the null check keeps this method
		// usable on its own.
		Element userNodes = element.element("users");
		if (userNodes != null) {
		    // Existing users other than the default ones are removed before the backup's users are
		    // added.
		    userService.deleteAllExceptDefault();
	        
	        List<Element> list = userNodes.elements("user");
	        if (!CollectionUtils.isEmpty(list)) {
	            for (int i = 0; i < list.size(); i++) {
	                // Entries whose JSON does not parse are skipped rather than failing the
	                // restore.
	                User user = (User) JsonUtils.toObject(list.get(i).getText(), User.class);
	                if (user == null) {
	                	continue;
	                }
	                user.setName(StringUtil.unescape(user.getName()));
	                user.setEmail(StringUtil.unescape(user.getEmail()));
	                user.setRoleName(StringUtil.unescape(user.getRoleName()));
	                
	                // A lastSite that names a site not restored by restoreSites falls back to
	                // Default.
	                if (siteService.getSiteBySiteName(user.getLastSite()) == null) {
	                	user.setLastSite("Default");
	                }
	                // The role object is looked up by its unescaped role name in the current role
	                // table.
	                user.setRole(roleService.getRoleByName(user.getRoleName()));
	                userService.restoreUser(user);
	            }
	        }
		}
        
        Element csNode = element.element("cs");
        if (csNode != null) {
            CSSetting csSetting = (CSSetting) JsonUtils.toObject(csNode.getText(), CSSetting.class);
            csSettingService.setCSSetting(csSetting);
        }
        
        Element mailNode = element.element("mail");
        if (mailNode != null) {
            MailServer mailServer = (MailServer) JsonUtils.toObject(mailNode.getText(), MailServer.class);
            mailServerService.setMailServer(mailServer);
        }
	}
	
	/**
	 * Restore privileges
	 */
	private void restorePrivileges(Element element) {
		// All privileges are deleted first; they are rebuilt either from the backup or from the
		// users.
		privilegeService.deleteAllPrivileges();
		
		if (element == null || StringUtils.isEmpty(element.getText())) {
			// With no privilege section, each user gets one privilege on Default with the user's
			// own role. For example, users admin and viewer give two Default privileges.
			List<User> users = userService.getAll();
			List<Privilege> privileges = new ArrayList<>();
    		for (User user : users) {
    			Privilege privilege = new Privilege();
    			privilege.setUserName(user.getName());
    			privilege.setSiteName("Default");
    			privilege.setRole(user.getRole());
    			privileges.add(privilege);
    		}
    		
    		privilegeService.savePrivlileges(privileges);
		} else {
			List<Privilege> privileges = JsonUtils.toList(element.getText(), Privilege.class);
			if (privileges != null) {
				for (int i = 0; i < privileges.size(); i++) {
					Privilege privilege = privileges.get(i);
					
					// The role always comes from the current user or operator record, never from
					// the privilege stored in the backup.
					User user = userService.getUserByName(privilege.getUserName());
					// A privilege name may belong to either a user or a hotspot operator.
					// Operators must already be restored, so restoreOperators runs before
					// restorePrivileges in restoreFromFile, and at this point the lookup sees the
					// restored operator table.
					if (user == null) {
						Operator operator = operatorService.getOperByName(privilege.getUserName());
						if (operator == null) {
							// An entry whose name matches neither a user nor an operator is
							// dropped. i-- undoes the shift caused by remove. For example, with
							// [a, b, c] where b is unknown at i=1, i becomes 0 and the loop's i++
							// then reads c at index 1.
							privileges.remove(privilege);
							i--;
						} else {
							privilege.setRole(operator.getRole());
						}
					} else {
						privilege.setRole(user.getRole());
					}
				}
				
				privilegeService.savePrivlileges(privileges);
			}
		}
		
		// After this, assignDefaultPrivileges gives default users a privilege on every restored
		// site.
		userService.resetDefaultUserLastSite();
		
		assignDefaultPrivileges();
		
	}
	
	/**
	 * 为默认用户分配所有站点的默认角色
	 */
	private void assignDefaultPrivileges() {
		// For each default user and each site, a privilege is either created with the user's role
		// or updated to that role. Non-default users are not touched here.
		List<User> users = userService.getAll();
		List<Site> sites = siteService.getSites();
		if (!CollectionUtils.isEmpty(users)) {
			for (User user : users) {
				if (user.isDefault()) {
					for (Site site : sites) {
					    Privilege privilege = privilegeService.findPrivilegeByUserNameAndSiteName(user.getName(), site.getSiteName());
						if (null == privilege) {
    						log.debug("Assign user {} to site {}", user.getName(), site.getSiteName());
    						privilegeService.assignSiteToUser(user.getName(), site.getSiteName(), user.getRole());
					    } else {
					        log.debug("Set user {} role to site {} privilege", user.getName(), site.getSiteName());
					        privilege.setRole(user.getRole());
					        privilegeService.savePrivilege(privilege);
					    }
					}
				}
			}
		}
	}
	
	/**
	 * 恢复model固件信息
	 */
	private void restoreModelFw(Element element) {
		// All firmware records are deleted before the backup's are loaded.
		modelFwService.deleteAll();
		
		Element modelFwNode = element.element("modelFw");
		if (null != modelFwNode && !StringUtils.isEmpty(modelFwNode.getText())) {
            List<ModelFw> modelFws = JsonUtils.toList(modelFwNode.getText(), 
					ModelFw.class);
            if (null != modelFws) {
            	for (ModelFw m : modelFws) {
            		// Entries in the cloud key category are skipped. Every other entry has its id
            		// cleared and is handed to refreshModelInfo.
            		if (m.getCategory() != DeviceCategory.CLOUD_KEY.getCategory()) {
                		m.setId(null);                        
                		modelFwService.refreshModelInfo(m);
            		}
            	}
            }
        }
		// Runs after loading, so expired firmware is cleaned against the restored records.
		modelFwService.cleanExpiredFw();
	}
	
	/**
	 * Restore global settings
	 */
	private void restoreGlobalSettings(Element element) {
	// Without a global section, nothing below runs. Later AP steps then work with whatever wlan
	// groups, SSIDs and profiles already exist, and regionCodes stays empty.
	if (element == null) {
			log.warn("restore global setting node is not existed.");
			return;
		}
		
		// Wlan groups are deleted even when the backup has none. Each wlangroup element holds a
		// JSON list, saved with cleared ids.
		List<Element> wlanGroupElements = element.elements("wlangroup");
		wlanGroupRepository.deleteAll();
			
		if (wlanGroupElements != null && (!wlanGroupElements.isEmpty())) {
			for(Element e: wlanGroupElements){
				List<WlanGroup> wlanGroups =  JsonUtils.toList(e.getText(), WlanGroup.class);
				if (!CollectionUtils.isEmpty(wlanGroups)) {
					for (WlanGroup wlanGroup : wlanGroups) {
						wlanGroup.setId(null);
					}
					wlanGroupRepository.save(wlanGroups);
				}
			}
		} else {
			// With no wlangroup elements, two default groups named Default are created for the
			// Default site, one with radio id 0 and one with radio id 1. Later lookups of default
			// groups by radio id find these.
			SiteHolder.setThreadSite("Default");
			WlanGroup wlanGroup = new WlanGroup();
			wlanGroup.setIsDefault(true);
			wlanGroup.setSite("Default");
			wlanGroup.setMaxSsids(CommonResponses.MAX_SSIDS);
			wlanGroup.setName("Default");
			wlanGroup.setRadioId(0);
			wlanGroupService.saveWlanGroup(wlanGroup, false);
			
			WlanGroup wlanGroup5g = new WlanGroup();
			wlanGroup5g.setIsDefault(true);
			wlanGroup5g.setSite("Default");
			wlanGroup5g.setMaxSsids(CommonResponses.MAX_SSIDS);
			wlanGroup5g.setName("Default");
			wlanGroup5g.setRadioId(1);
			wlanGroupService.saveWlanGroup(wlanGroup5g, false);
		}
		
		/**
		 * Restore global enable
		 */
		List<Element> list = element.elements("enable");
		// For this and most settings below, an entry without a site is assigned to Default, and
		// the thread site is set to the entry's site right before the save call.
		if (list != null) {
			for (Element e : list) {
				GlobalEnable enable = (GlobalEnable) JsonUtils.toObject(e.getText(), GlobalEnable.class);
				// set to default
				if (enable != null) {
					if (enable.getSite() == null) {
						enable.setSite("Default");
					}
					SiteHolder.setThreadSite(enable.getSite());
					globalSettingService.saveGlobalEnable(enable,false);
				}
			}
		}
		
		/**
		 * Restore ssh setting
		 */
		list = element.elements("ssh");
		if (list != null) {
			// When the backup has no ssh entries, a Default entry with SSH disabled on port 22 is
			// saved; the loop below then has nothing to do.
			if(list.size() == 0){
				//Default
				SshSetting ssh = new SshSetting();
				ssh.setSite("Default");
				ssh.setSshenable(false);
				ssh.setSshserverPort(22);
				SiteHolder.setThreadSite(ssh.getSite());
				globalSettingService.saveSshSetting(ssh,false);
			}

			for (Element e : list) {
				SshSetting ssh = (SshSetting) JsonUtils.toObject(e.getText(), SshSetting.class);
				if(ssh != null) {
					if(ssh.getSite() == null) {
						ssh.setSite("Default");
					}
					SiteHolder.setThreadSite(ssh.getSite());
					globalSettingService.saveSshSetting(ssh,false);
				}
			}
		}
		
		/** Restore vlan setting **/
		list = element.elements("managementVlan");
		if (list != null) {
			// As with SSH, a missing managementVlan section yields a Default entry with the VLAN
			// disabled and id 1.
			if(list.size() == 0){
				//Default
				ManagementVlanSetting vlan = new ManagementVlanSetting();
				vlan.setSite("Default");
				vlan.setManagementVlanEnable(false);
				vlan.setManagementVlanId(1);
				SiteHolder.setThreadSite(vlan.getSite());
				globalSettingService.saveManagementVlanSetting(vlan,false);
			}

			for (Element e : list) {
				ManagementVlanSetting managementVlan = (ManagementVlanSetting) JsonUtils.toObject(e.getText(), ManagementVlanSetting.class);
				if(managementVlan != null) {
					if(managementVlan.getSite() == null) {
						managementVlan.setSite("Default");
					}
					SiteHolder.setThreadSite(managementVlan.getSite());
					globalSettingService.saveManagementVlanSetting(managementVlan,false);
				}
			}
		}

		/** Restore history retention setting **/
		list = element.elements("historyRetention");
		if (list != null) {
		    // With no entries, a default-constructed retention setting is saved. These saves set
		    // no thread site.
		    if (list.size() == 0) {
		        HistoryRetentionSetting setting = new HistoryRetentionSetting();
		        globalSettingService.saveHistoryRetentionSetting(setting);
		    }
		    
		    for (Element e : list) {
		        HistoryRetentionSetting historyRetentionSetting = (HistoryRetentionSetting)JsonUtils.toObject(
		                e.getText(), HistoryRetentionSetting.class);
		        if (historyRetentionSetting != null) {
		            globalSettingService.saveHistoryRetentionSetting(historyRetentionSetting);
		        }
		    }
		}

		/** Restore wireless setting **/
		list = element.elements("wireless");
		if (list != null) {
			for (Element e : list) {
				Wireless wireless = (Wireless) JsonUtils.toObject(e.getText(), Wireless.class);
				if (wireless != null) {
					if (wireless.getSite() == null) {
						wireless.setSite("Default");
					}
					SiteHolder.setThreadSite(wireless.getSite());
					// Saved with the same fixed arguments used for QoS below: 2 and false.
					globalSettingService.saveWirelessSetting(wireless, 2,false);
				}
			}
		}
		
		/** Restore user account **/
		list = element.elements("useraccount");
		if (list != null) {
			for (Element e : list) {
				UserAccountSetting userAccount = (UserAccountSetting) JsonUtils.toObject(e.getText(), UserAccountSetting.class);
				if (userAccount != null) {
					if (userAccount.getSite() == null) {
						userAccount.setSite("Default");
					}
					SiteHolder.setThreadSite(userAccount.getSite());
					// The setting currently stored for the entry's site is read first. Its user
					// name and password are passed along as the old values of the restored
					// setting.
					UserAccountSetting old = userAccountSettingService.getUserAccountSetting();
					if(old !=null){
						userAccount.setOldName(old.getUserName());
						userAccount.setOldPassword(old.getPassword());
					}
					globalSettingService.saveUserAccountSetting(userAccount,false);
				}
			}
		}
		
		/** Restore QoS setting **/
		list = element.elements("qos");
		if (list != null) {
			for (Element e : list) {
				QosSetting qos = (QosSetting) JsonUtils.toObject(e.getText(), QosSetting.class);
				if (qos != null) {
					if (qos.getSite() == null) {
						qos.setSite("Default");
					}
					SiteHolder.setThreadSite(qos.getSite());
					globalSettingService.saveQosSetting(qos, 2, false);
				}
			}
		}
		
		/** Restore portal list **/
		list = element.elements("portallist");
		// Each portallist element holds a JSON list; an unparseable list and null entries are
		// skipped.
		if(list != null) {
			log.debug("restore portallist");
			for (Element e : list) {	
				List<PortalSetting> portals = JsonUtils.toList(e.getText(), PortalSetting.class);
				
				if (null == portals) {
					continue;
				}
				
				for (PortalSetting portal : portals) {
					if (portal == null) {
						continue;
					}
					portal.setPortalName(StringUtil.unescape(portal.getPortalName()));
					if (portal.getSite() == null) {
						portal.setSite("Default");
					}
					SiteHolder.setThreadSite(portal.getSite());
					//Fill in with default value
					if (portal.getPortalTitle() == null) {
						portal.setPortalTitle("");
					}
					if (portal.getPortalUseTerm() == null) {
						portal.setPortalUseTerm("");
					}
					if (portal.getDailyLimitEnable() == null) {
						portal.setDailyLimitEnable(false);
					}					
					globalSettingService.savePortalSetting(portal, false);
				}
			}
		} else {
			log.debug("portallist is null");
		}

		/** Restore log setting **/
		list = element.elements("log");
		if (list != null) {
			for (Element e : list) {
				LogSetting log = (LogSetting) JsonUtils.toObject(e.getText(), LogSetting.class);
				if (log != null) {
					if (log.getSite() == null) {
						log.setSite("Default");
					}
					SiteHolder.setThreadSite(log.getSite());
					globalSettingService.saveLogSetting(log, false);
				}
			}
		}

		/** Restore station  **/
		list = element.elements("station");
		// Station MAC lists are deleted first. Each station element is saved as one batch under
		// the site of its first item. For example, a list whose first item has site B is saved
		// with thread site B for every item.
		stationMacListService.deleteAll();
		if (list != null) {
			for (Element e : list) {
				List<StationMacList> lists = JsonUtils.toList(e.getText(), StationMacList.class);
				
				if (lists != null && lists.size() > 0) {
					//Set site context
					String site = lists.get(0).getSite();
					if(site == null) {
						site = "Default";
					}
					SiteHolder.setThreadSite(site);
					for(StationMacList item : lists){
						item.setName(StringUtil.unescape(item.getName()));
					}
					stationMacListService.saveBatchSationMacList(lists);
				}
			}
		}
		
		/**Restore Profile **/
		list = element.elements("profile");
		// Profiles are deleted and rebuilt before SSIDs, because each SSID resolves its scheduler
		// by profile name and site.
		profileService.deleteAll();
		if (list != null) {
			for (Element e : list) {
				List<Profile> lists = JsonUtils.toList(e.getText(), Profile.class);
				if (lists != null && lists.size() > 0) {
					for(int i=0;i<lists.size();i++) {
						Profile profile = lists.get(i);
						profile.setName(StringUtil.unescape(profile.getName()));
						if(profile.getSite() == null) {
							profile.setSite("Default");
						}
						SiteHolder.setThreadSite(profile.getSite());
						profileService.saveProfile(profile, false);
					}		
				}
			}
		}

		/**Restore Ssid **/
		list = element.elements("ssid");
		// SSIDs are deleted and rebuilt. Cross-references stored by name in the backup are turned
		// into ids from the tables restored above.
		ssidService.deleteAll(false);
		if (list != null) {
			for (Element e : list) {
				List<Ssid> lists = JsonUtils.toList(e.getText(), Ssid.class);
				if (lists != null && lists.size() > 0) {
					for(int i=0;i<lists.size();i++) {
						Ssid ssid = lists.get(i);
						
						//Set default site to null site
						if(ssid.getSite() == null) {
							ssid.setSite("Default");
						}
						SiteHolder.setThreadSite(ssid.getSite());
						ssid.setId(null);
						
						// If the scheduler name matches a profile in the same site, that profile's
						// id is used. Otherwise the scheduler id from the backup JSON is kept as
						// is; the MAC filter lookup below works the same way.
						if(ssid.getSchedulerName() != null) {
							Profile profile = profileRepository.findByNameAndSite(ssid.getSchedulerName(), ssid.getSite());
							if(profile != null) {
								ssid.setSchedulerId(profile.getId());
							}
						}
						if(ssid.getFilterName() != null) {
							StationMacList filter = stationMacListRepository.findByNameAndSite(ssid.getFilterName(), ssid.getSite());
							if(filter != null) {
								ssid.setMacFilterId(filter.getId());
							}
						}
						// The wlan group is found by site, radio id and name. Failing that, the
						// default group is used: radio id 0 takes the radio-0 default, and any
						// other radio id takes the radio-1 default. For example, radio 1 with wlan
						// Lobby missing gets the radio-1 default group.
						if(ssid.getWlanName() != null) {
							WlanGroup wlanGroup = wlanGroupService.getBySiteAndRadioIdAndName(ssid.getSite(), ssid.getRadioId(), ssid.getWlanName());
							if(wlanGroup != null) {
								ssid.setWlanId(wlanGroup.getWlanId());
							} else {
								WlanGroup defaultWlanGroup2g = wlanGroupService.getDefWlanByRadioId(0);
								WlanGroup defaultWlanGroup5g = wlanGroupService.getDefWlanByRadioId(1);
								ssid.setWlanId(ssid.getRadioId()==0?defaultWlanGroup2g.getWlanId():defaultWlanGroup5g.getWlanId());
							}
						} else {
							WlanGroup defaultWlanGroup2g = wlanGroupService.getDefWlanByRadioId(0);
							WlanGroup defaultWlanGroup5g = wlanGroupService.getDefWlanByRadioId(1);
							ssid.setWlanId(ssid.getRadioId()==0?defaultWlanGroup2g.getWlanId():defaultWlanGroup5g.getWlanId());
						}
						
						// When no access subnet group has this name in the SSID's site, the rule
						// and rule name become None and access control is turned off.
						AccessSubnetGroup subnet = subnetRepository.findByGroupNameAndSite(ssid.getAccessControlRuleName(), ssid.getSite());
						if(subnet != null) {
							ssid.setAccessControlRule(subnet.getId());
						} else {
							ssid.setAccessControlRule("None");
							ssid.setAccessControlRuleName("None");
							ssid.setAccessControl(false);
						}
						
						ssidService.saveSsid(ssid, 0, false, null);
					}
				}
			}
		}
		
		/**Restore FAP **/
		list = element.elements("fap");
		// Free authentication policies are deleted first; their name, URL, IP ranges and source
		// MAC are unescaped before each save.
		freeAuthService.deleteAll();
		if (list != null) {
			for (Element e : list) {
				List<FreeAuthenticationPolicy> policies = JsonUtils.toList(e.getText(), FreeAuthenticationPolicy.class);
				log.debug("e.getText() is {}.", e.getText());
				if (policies != null && policies.size() > 0) {
					for(int i=0;i<policies.size();i++) {
						FreeAuthenticationPolicy policy = policies.get(i);
						policy.setName(StringUtil.unescape(policy.getName()));
					    policy.setUrl(StringUtil.unescape(policy.getUrl()));
					    policy.setSourceIpRange(StringUtil.unescape(policy.getSourceIpRange()));
					    policy.setDestinationIpRange(StringUtil.unescape(policy.getDestinationIpRange()));
					    policy.setSourceMac(StringUtil.unescape(policy.getSourceMac()));
						if(policy.getSite() == null) {
							policy.setSite("Default");
						}
						SiteHolder.setThreadSite(policy.getSite());
						freeAuthService.saveFreeAuthenticationPolicy(policy,false);
					}					
				}
			}
		}
		
		/** Region **/
		list =element.elements("region");
		// Each region element's text is converted by RegionCodes.toCode and stored under its site
		// attribute, or under Default. restoreApDetails reads this map for APs whose element has
		// no customizeRegion.
		if (list != null) {
			for (Element e : list) {
				String region = e.getText();
				String site = e.attributeValue("site");
				if (site == null) {
					site = "Default";
				}
				regionCodes.put(site, RegionCodes.toCode(region));
			}
		}

		/**Band steering **/
		list = element.elements("bandSteering");
		// Band steering entries are written straight to the repository with cleared ids, with no
		// thread site set. With no such entries, initBandSteering runs for Default.
		if (!CollectionUtils.isEmpty(list)) {
			for (Element e : list) {
				List<BandSteering> lists = JsonUtils.toList(e.getText(), BandSteering.class);
				if (!CollectionUtils.isEmpty(lists)) {
					for(BandSteering band : lists) {
						band.setId(null);
					}
					bandSteeringRepository.save(lists);
				}
			}
		} else {
			log.debug("add default band steering.");
			SiteHolder.setThreadSite("Default");
			globalSettingService.initBandSteering();
		}

		/** mesh setting **/
		list = element.elements("meshSetting");
		// Mesh settings go straight to the repository; a null site becomes Default, and the thread
		// site is not changed.
		if (null != list) {
			for (Element e : list) {
				List<MeshSetting> lists = JsonUtils.toList(e.getText(), MeshSetting.class);
				if (!CollectionUtils.isEmpty(lists)) {
					for(int i=0;i<lists.size();i++) {
						MeshSetting meshSetting = lists.get(i);
						if(meshSetting.getSite() == null) {
							meshSetting.setSite("Default");
						}
						meshSettingRepository.save(meshSetting);
						
					}
				}
			}
		}

		/** roaming setting **/
		list = element.elements("roamingSetting");
		if (null != list) {
			for (Element e : list) {
				List<RoamingSetting> lists = JsonUtils.toList(e.getText(), RoamingSetting.class);
				if (!CollectionUtils.isEmpty(lists)) {
					for(int i=0;i<lists.size();i++) {
						RoamingSetting roamingSetting = lists.get(i);
						// A roaming entry without a site throws. The exception leaves
						// restoreFromFile's try block, so the whole restore reports RESTORE_FAILED
						// after the steps already done.
						if (null == roamingSetting.getSite()) {
							log.error("Roaming site is null");
							throw new IllegalArgumentException("Roaming site is null");
						}
						roamingSettingRepository.save(roamingSetting);
						
					}
				}
			}
		}
	}
    
    /** 
     * 恢复Ap设置
     */  
    private void restoreApSettings(Element element) {
	    // parseBackupXml requires an aps element, so this branch matters only when the method is
	    // reached some other way.
	    if (element == null) {
			log.warn("restore ap setting node is not existed.");
			return;
	    }
		
		List<Element> list = element.elements("ap");

		if (list == null) {
			return;
		}
		
		// Restore each AP
		for (int i = 0; i < list.size(); i++) {
			Element elem = list.get(i);

			Attribute macAtt = elem.attribute("mac"); 
			if (macAtt != null) {
				String apMac = macAtt.getValue();
				// Each AP is read, changed and refreshed while holding its LockRegistry lock, so
				// other holders of the same per-MAC lock cannot interleave.
				synchronized (LockRegistry.getApLock(apMac)) {
	                Ap ap = apService.getApDetail(apMac);
	                
	                // An AP unknown to the controller is created as adopted with status 0 only for
	                // backups at 2.7.0 or later. For older backups, or ones without a version,
	                // isVersionAtLeast is false and the AP is skipped.
	                if (null == ap) {
	                    if (!isVersionAtLeast("2.7.0")) {
	                        continue;
	                    }
	                    ap = new Ap();
						ap.setAdopted(true);
						ap.setStatus(0);
						ap.setMac(apMac);
	                }
					// A known but unadopted AP is adopted with status 0 for 2.7.0+ backups and
					// skipped for older ones. Skipped APs never reach backupApMacs, so they are
					// not kept by the reconciliation in restoreFromFile.
					if (!ap.isAdopted()) {
						if (isVersionAtLeast("2.7.0")) {
	                        ap.setAdopted(true);
							ap.setStatus(0);
						} else {
							continue;
						}
					}
					backupApMacs.add(apMac);
					
					// An exception from any of these three steps is logged, and the steps after it
					// are skipped. The AP is still saved with whatever fields were set before the
					// failure.
					try {
					    restoreApSite(ap, elem);
						restoreApDetails(ap, elem);
						restoreApAssociation(ap, elem);
					} catch (Exception e) {
					    log.warn("exception occured while restore ap setting : ", e);
					}
	
					// Mesh config is cleared before saving. The AP is then bound to the site
					// restoreApSite assigned, which may differ from its previous one.
					ap.setMeshConf(null);
					apService.refreshAp(ap);
	                SiteHolder.bindApAndSite(apMac, ap.getSite());
				}
			}
		}
	}
    
    private void restoreSchedules(Element element) {
    	// Deletes again even though clearSchedules already ran, so this method also works when
    	// called on its own.
    	taskService.deletAllSchedules();
    	
    	Element schedulesNode = element.element("schedules");
		if (schedulesNode != null) {
			List<Element> list = schedulesNode.elements("schedule");
			if (!CollectionUtils.isEmpty(list)) {
		        for (Element ele : list) {
		        	String type = ele.attributeValue("type");
		        	if (type != null) {
		        		// Reboot schedules get Default when they have no site and run under their
		        		// site as the thread site. AutoBackup schedules are added without any site
		        		// handling. Other type values are ignored.
		        		if (type.equals(TaskType.Reboot.name())) {
		        			RebootSchedule schedule = (RebootSchedule) JsonUtils.toObject(ele.getText(), RebootSchedule.class);
		        			if (schedule.getSite() == null) {
		        				schedule.setSite("Default");
		        			}
		        			SiteHolder.setThreadSite(schedule.getSite());
		        			taskService.addSchedule(schedule);
		        		} else if (type.equals(TaskType.AutoBackup.name())) {
		        			AutoBackupSchedule schedule = (AutoBackupSchedule) JsonUtils.toObject(ele.getText(), AutoBackupSchedule.class);
		        			taskService.addSchedule(schedule);
		        		}
		        	}
		        }
	        }
		}
	}
    
    private void restoreBlockClients(Element element) {
    	// One snapshot serves two purposes: it drives the unblock pass and it is the list that
    	// backup entries are matched against.
    	List<Client> clients = clientService.getClients();
    	if (!CollectionUtils.isEmpty(clients)) {
        	for (Client client : clients) {
        		// Every currently blocked client is re-read under its lock and unblocked, so after
        		// this method the backup alone decides which clients are blocked.
        		if (client.isBlock()) {
        			// 解除所有已封锁的客户端
        			synchronized (LockRegistry.getLock(client.getMac())) {
        				client = clientService.getClient(client.getMac(), client.getSite());
        				client.setBlock(false);
        				clientRepository.save(client);
        			}
        		}
        	}
    	}
    	
    	Element blockClientsNode = element.element("blockClients");
    	if (blockClientsNode != null) {
    		List<Element> list = blockClientsNode.elements("client");
    		if (!CollectionUtils.isEmpty(list)) {
    			for (Element ele : list) {
    				boolean found = false;
    				
    				// The MAC attribute is unescaped; an entry without it is skipped.
    				String mac = StringUtil.unescape(ele.attributeValue("mac"));
    				if (mac == null) {
    					continue;
    				}
    				
    				String site = ele.attributeValue("site");
    				if (site == null) {
    					site = "Default";
    				}
    				
    				SiteHolder.setThreadSite(site);
    				// Cap of 500 blocked clients per site. When the site already has exactly 500,
    				// the method returns, so no later entry for any site is processed. For
    				// example, with 500 blocked in Default, a 501st Default entry stops the loop.
    				List<Client> blockList = clientRepository.findByIsBlockAndSite(true, site);
    				if (blockList != null && blockList.size() == 500) {
    					// 最多保留500个被封锁的客户端
    					return;
    				}
    				
    				if (!CollectionUtils.isEmpty(clients)) {
    					for (int i = 0; i < clients.size(); i++) {
    						Client client = clients.get(i);
    						// A match needs both MAC and site to be equal; the same MAC in another
    						// site counts as a different client.
    						if (client.getMac().equals(mac) && client.getSite().equals(site)) {
    							found = true;
    	    					
    	    					// An active client is blocked through clientService.block. An
    	    					// inactive one is re-read under its lock, flagged as blocked and
    	    					// saved directly.
    	    					if (client.isActive()) {
    	    						// 当前可用客户端
    	    						clientService.block(mac);
    	    					} else {
    	    						synchronized (LockRegistry.getLock(mac)) {
    	    							client = clientService.getClient(mac, client.getSite());
        	    						client.setBlock(true);
        	    						client.setSite(site);
        	    						clientRepository.save(client);
    								}
    	    					}
    	    					
    	    					// The lifetime statistics record for the same MAC and site, if
    	    					// any, is flagged as blocked too.
    	    					StatLifeClient statLifeClient = statLifeClientRepository.findByMacAndSite(client.getMac(),client.getSite());
    	    					if(statLifeClient != null) {
    	    						statLifeClient.setBlock(true);
    	    						statLifeClientRepository.save(statLifeClient);
    	    					}
    	    					// Removing the match from the snapshot means each existing client
    	    					// is matched at most once and later searches get shorter.
    	    					clients.remove(i);
    	    					break;
    						}
    					}
    				}
    				
    				if (!found) {
    					Client client = new Client();
						client.setActive(false);
						client.setBlock(true);
						client.setMac(mac);
						// lastSeen is parsed with Long.valueOf, so a missing or non-numeric
						// attribute throws NumberFormatException and fails the whole restore
						// through restoreFromFile's catch. firstSeen is set to the same value.
						client.setLastSeen(Long.valueOf(ele.attributeValue("lastSeen")));
						client.setFirstSeen(client.getLastSeen());
						client.setSite(site);
						synchronized (LockRegistry.getLock(mac)) {
							clientRepository.save(client);
							// Only backups older than 3.0.0 get a zero-traffic, blocked lifetime
							// record created here; newer backups restore such records through
							// restoreStatClients.
							if (!isVersionAtLeast("3.0.0")) {
								StatLifeClient statLifeClient = new StatLifeClient();
								statLifeClient.setMac(mac);
								statLifeClient.setLastSeen(client.getLastSeen());
								statLifeClient.setDownload(0L);
								statLifeClient.setUpload(0L);
								statLifeClient.setDuration(0L);
								statLifeClient.setTotalTraffic(0L);
								statLifeClient.setSite(site);
								statLifeClient.setBlock(true);
								statLifeClientRepository.save(statLifeClient);
	    					}
						}
    				}
    			}
    		}
    	}
    }
    
    /**
     * Restore local users
     */
    private void restoreLocalUsers(Element element) {
    	// Local users are deleted first; each user's MAC and expiration text is unescaped before
    	// updateUser stores it.
    	localUserService.deleteAll();
    	
    	if (element != null) {
			List<LocalUser> localUsers = JsonUtils.toList(element.getText(), LocalUser.class);
			if(localUsers != null) {					
				for(LocalUser user: localUsers) {
					user.setMacAddress(StringUtil.unescape(user.getMacAddress()));
					user.setExpirationTime(StringUtil.unescape(user.getExpirationTime()));
					localUserService.updateUser(user);
				}
			}
		}
    }
    
    /**
     * Restore vouchers
     */
    private void restoreVouchers(Element element) {
    	// Vouchers are deleted first, and codes are unescaped before updateVoucher.
    	voucherService.deleteAll();
    	
    	if (element != null) {
    		List<Voucher> vouchers = JsonUtils.toList(element.getText(), Voucher.class);
			if (vouchers != null) {					
				for (Voucher voucher: vouchers) {
					voucher.setCode(StringUtil.unescape(voucher.getCode()));
					voucherService.updateVoucher(voucher);
				}
			}
    	}
    }
    
    /**
     * Restore client rate limit settings
     */
    private void restoreClientRateLimits(Element element) {
    	// Every current limit is removed, saved and pushed through refreshRateLimit before the
    	// backup's limits are applied, so the backup defines the full set.
    	List<Client> clients = clientService.getClients();
		if (!CollectionUtils.isEmpty(clients)) {
        	for (Client client : clients) {
        		if (client.getClientRateLimitSetting() != null) {
        			synchronized (LockRegistry.getLock(client.getMac())) {
        				client = clientService.getClient(client.getMac(), client.getSite());
        				client.setClientRateLimitSetting(null);
        				
        				// save client
        				clientRepository.save(client);
        				rateLimitService.refreshRateLimit(client);
        			}
        		}
        	}
		}
		
		if (element!= null) {
			@SuppressWarnings("unchecked")
			List<Element> list = element.elements("client");

			if (!CollectionUtils.isEmpty(list)) {
				for (Element ele : list) {

					boolean found = false;

					// Rate-limit entries use child elements (mac, site, lastSeen, rateLimit),
					// unlike block entries, which use attributes. An entry without mac text is
					// skipped, and a missing site means Default.
					Element macNode = ele.element("mac");
					if (macNode == null || macNode.getText() == null) {
						continue;
					}
					
					String mac = StringUtil.unescape(macNode.getText());
					String site = "Default";
					Element siteNode = ele.element("site");
					if (siteNode != null && siteNode.getText() != null){
						site = siteNode.getText();
					}
					
					String lastSeen = null;
					Element lastSeenNode = ele.element("lastSeen");
					if (lastSeenNode != null && lastSeenNode.getText() != null) {
						lastSeen = lastSeenNode.getText();
					}
					
					Element rateLimitNode = ele.element("rateLimit");
					
					ClientRateLimitSetting limit = 
							(ClientRateLimitSetting) JsonUtils.toObject(rateLimitNode.getText(), ClientRateLimitSetting.class);
					
					// A limit is skipped when it is null, when either rate is null, or when either
					// rate is negative. For example, download -1 is skipped, while 0 and 0 passes
					// this check.
					if (limit == null || limit.getDownloadRateLimit() == null
							|| limit.getUploadRateLimit() == null
							|| limit.getDownloadRateLimit() < 0 || limit.getUploadRateLimit() < 0) {
						continue;
					}
					
					if (!CollectionUtils.isEmpty(clients)) {
						for (int i = 0; i < clients.size(); i++) {
							Client client = clients.get(i);
							if (client.getMac().equals(mac) && client.getSite().equals(site)) {
								found = true;

								// Per-site cap of 3000 limited clients. An existing client gets
								// the limit only while the site's count is below 3000, but it is
								// removed from the snapshot either way, so over the cap it is not
								// created anew below.
								if (clientService.getClientRateLimitCount(site) < 3000) {
									synchronized (LockRegistry.getLock(mac)) {
										client = clientService.getClient(mac, site);
										client.setClientRateLimitSetting(limit);
										
										clientRepository.save(client);
										rateLimitService.refreshRateLimit(client);
									}
								}

								clients.remove(i);
								break;
							}
						}
					}
					
				
					// A new client is stored only when no existing one matched, the site is under
					// the cap, and at least one rate is positive. For example, 0/0 for an unknown
					// MAC stores nothing, while 0/512 creates a client.
					if (!found && clientService.getClientRateLimitCount(site) < 3000 &&
								(limit.getDownloadRateLimit() > 0 || limit.getUploadRateLimit() > 0)) {
						Client client = new Client();
						client.setMac(mac);
						// lastSeen is optional here. When it is absent, firstSeen copies whatever
						// getLastSeen returns on a fresh Client.
						if(lastSeen != null) {

							client.setLastSeen(Long.valueOf(lastSeen));
						}
						client.setFirstSeen(client.getLastSeen());
						client.setSite(site);
						client.setClientRateLimitSetting(limit);
						synchronized (LockRegistry.getLock(mac)) {
							clientRepository.save(client);
							// As with blocked clients, only backups older than 3.0.0 get a
							// zero-traffic lifetime record, which here also carries the limit.
							if (!isVersionAtLeast("3.0.0")) {
								StatLifeClient statLifeClient = new StatLifeClient();
								statLifeClient.setMac(mac);
								statLifeClient.setLastSeen(client.getLastSeen());
								statLifeClient.setDownload(0l);
								statLifeClient.setUpload(0l);
								statLifeClient.setDuration(0l);
								statLifeClient.setTotalTraffic(0l);
								statLifeClient.setClientRateLimitSetting(client.getClientRateLimitSetting());
								statLifeClient.setSite(site);
								statLifeClientRepository.save(statLifeClient);
							}
						}
						
					}
				}
			}
		}
    }
    
    private void restoreAccessSubnets(Element element) {
    	// All subnet groups are deleted. The backup's groups, with names unescaped, are added in
    	// one call.
    	subnetService.deleteAllSubnetGroups();
    	
    	Element accessSubnetGroupsNode = element.element("accessSubnetGroups");
		if (accessSubnetGroupsNode != null) {
			@SuppressWarnings("unchecked")
			List<Element> list = accessSubnetGroupsNode.elements("accessSubnetGroup");
			if (!CollectionUtils.isEmpty(list)) {
		        List<AccessSubnetGroup> subnetgroups = new ArrayList<AccessSubnetGroup>();
        
		        for (Element ele : list) {
		        	AccessSubnetGroup g = (AccessSubnetGroup) JsonUtils.toObject(ele.getText(), AccessSubnetGroup.class);
		        	g.setGroupName(StringUtil.unescape(g.getGroupName()));
		        	subnetgroups.add(g);
		        }
		        
		        subnetService.addSubnetGroups(subnetgroups);
	        }
		}
		
		Element subnetsNode = element.element("subnets");
		if (subnetsNode != null) {
			@SuppressWarnings("unchecked")
			List<Element> list = subnetsNode.elements("subnet");
			if (!CollectionUtils.isEmpty(list)) {
		        List<AccessSubnet> subnets = new ArrayList<AccessSubnet>();
        
		        for (Element ele : list) {
		        	AccessSubnet subnet = (AccessSubnet) JsonUtils.toObject(ele.getText(), AccessSubnet.class);
		        	subnets.add(subnet);
		        }
		        
		        // Subnets go to the old-subnet repository in a single batch save.
		        oldSubnetRepository.save(subnets);
	        }
		}
		
    }
    
    private void restorePictures(Element element) {
        log.debug("restorePictureFiles....");
        /* clean all before restore */
        log.debug("deleteAllRecordsAndFiles....");
        // Picture records and files are all removed before restoring, so only the backup's
        // pictures remain.
        pictureService.deleteAllRecordsAndFiles();

        Element pictureRecordsNode = element.element("picturerecords");
		// The record list is parsed from one JSON text, and each record is saved on its own.
		if (pictureRecordsNode != null && false == StringUtil.isEmpty(pictureRecordsNode.getText())) {
			List<PortalWebUIPicture> list = JsonUtils.toList(pictureRecordsNode.getText(), 
			        PortalWebUIPicture.class);
			if(false == CollectionUtils.isEmpty(list)){
				/* add each pictureRecord to DB */
				for (PortalWebUIPicture pictureRecord:list){
					log.debug("savePictureRecord...."+pictureRecord);
					pictureService.savePictureRecord(pictureRecord);
				}
            }
		}

        log.debug("picturefiles....");
        Element pictureFileNode = element.element("picturefiles");
        List<Element> fileList = null;
        if (null != pictureFileNode){
            fileList = pictureFileNode.elements("file");
            if (!CollectionUtils.isEmpty(fileList)){
                for (Element file:fileList){
                    Element fileIdNode = file.element("fileId");
                    Element fileDataNode = file.element("fileData");
                    // A file entry without fileId is ignored. One without fileData has its picture
                    // record deleted by id. Otherwise the base64 text is handed to
                    // savePictureBase64FileToGridfs under that id.
                    if (null == fileIdNode){
                        continue;
                    }
                    String fileId = fileIdNode.getText();
                    if (null == fileDataNode){
						/* remove the record that the file it links to does not exist anymore */
                        pictureService.delPictureRecordByFileId(fileId);
                    }else{
                        String fileData = fileDataNode.getText();
                        pictureService.savePictureBase64FileToGridfs(
                                fileId, fileData);
                    }

                }
            }
        }
    }
    
    private void restoreOperators(Element element) {
    	// Operators are deleted even when the backup has no hotspot section, in which case none
    	// are restored.
    	operatorService.deleteAll();
    	
    	if (element == null) {
    		return;
    	}
    	
    	Element operators = element.element("operators");
		if (operators != null) {
		    List<Operator> list = JsonUtils.toList(operators.getText(), Operator.class);
		    if (!CollectionUtils.isEmpty(list)) {
		        for (Operator operator : list) {
		        	// Names and passwords are unescaped, and the whole list is then saved in one
		        	// repository call.
		        	operator.setName(StringUtil.unescape(operator.getName()));
		        	operator.setPassword(StringUtil.unescape(operator.getPassword()));
		        }
		        operatorRepository.save(list);
		    }
		}
    }
    
	private void convertLegacyMacs() {
	    // A backup without a version is never converted.
	    if (restoreVersion == null) {
	        return;
	    }
	    
	    try {
	        // Backups at 2.6.0 or later are left as they are. If the version cannot be parsed, the
	        // failure is logged and the conversion still runs.
	        if (CommonUtils.versionToInt(restoreVersion) >= CommonUtils.versionToInt("2.6.0")) {
	            return;
	        }
	    } catch (Exception e) {
	        log.warn(e.toString(), e);
	    }
	    
        // apsElement is non-null here because parseBackupXml rejects backups without an aps
        // element.
        List<Element> list = apsElement.elements("ap");

        if (list == null) {
        	return;
        }
        
        // Convert MAC for each AP
        for (int i = 0; i < list.size(); i++) {
            Element elem = list.get(i);

            Attribute macAtt = elem.attribute("mac");
            if (macAtt != null) {
            	String apMac = macAtt.getValue();
            	// The attribute is rewritten inside the parsed document, so restoreApSettings
            	// later reads the converted MAC.
            	macAtt.setValue(CommonUtils.convertMac(apMac));
            	
            	Element apName = elem.element("name");
            	String ap = apName.getText();
            	// An AP name equal to its old MAC is treated as the default name and converted
            	// too; custom names are left untouched.
            	if (apMac.equals(ap)) {
            	    apName.setText(CommonUtils.convertMac(ap));
            	}
            }
        }
    }
	
    
    /** 
     * Parse backup xml 
     */
	private OperationResponse parseBackupXml(String xml) {
		try {
			rootElement = parseRootElement(xml);

			// check if this is the correct backup file
			String elemName = rootElement.getName();
			// Only a document whose root is named backup is accepted.
			if (!elemName.equals("backup")) {
				return new OperationResponse(ResErrorCode.INVALID_BACKUP_FILE);
			}
			
			// check if backup version is compatible with the software version
			this.restoreVersion = rootElement.attributeValue("ver");
            // The version is read from the outer root first, because decompressContent needs it to
            // decide whether to unpack. For 3.0.0+ backups, rootElement is then replaced by the
            // inner document's root, and every lookup below uses that.
            this.rootElement = decompressContent(rootElement);
			
			// A backup without a ver attribute skips the compatibility check.
			if (this.restoreVersion != null) {
				OperationResponse response = checkVersionCompatible(restoreVersion);
				if (!response.success()) {
					return response;
				}
			}

			// the following elements must exist in every backup file
			if (rootElement.elements("global") == null 
				|| rootElement.element("aps") == null 
				|| rootElement.element("users") == null
				|| rootElement.element("cs") == null
				|| rootElement.element("mail") == null) {
				// Any of these missing makes the file invalid before any stored data is touched.
				return new OperationResponse(ResErrorCode.INVALID_BACKUP_FILE);
			}
			
			// The optional sections below may come back null, and each restore step handles a null
			// element.
			siteElement = rootElement.element("site");

			// user info
			privilegeElement = rootElement.element("privilege");
			
			localUserElement = rootElement.element("localUser");
			voucherElement = rootElement.element("voucher");
			clientSettingsElement = rootElement.element("clientSettings");
			
			globalElement =  rootElement.element("global");

			// Ap settings
			apsElement = rootElement.element("aps");
			
			hotspotElement = rootElement.element("hotspot");
		} catch (DocumentException | IOException e) {
			log.warn("exception .", e);
			return new OperationResponse(ResErrorCode.INVALID_BACKUP_FILE);
		}

		
		// successfully parsed backup contents
		return CommonResponses.SUCCESS;
	}
	
	/**
	 * Parse xml text without resolving external entities or loading external DTDs
	 */
	private static Element parseRootElement(String xml) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			// Wrapping the SAXException lets callers treat a feature-setup failure the same way as
			// a parse failure.
			throw new DocumentException(e);
		}
		// Each call uses a fresh reader, so this static helper can parse both the outer document
		// and the unpacked inner one.
		return reader.read(new StringReader(xml)).getRootElement();
	}
	
	/**
	 * check whether the backup restore version is compatible with the software version
	 * @param version
	 * @return success response if compatible, otherwise the corresponding error response
	 */
    private OperationResponse checkVersionCompatible(String version){
    	// The running version comes from eap.version in eap.properties, and
    	// VersionChecker.isCompatible decides whether the backup version fits.
    	Configuration config = ConfigurationLoader.load("eap.properties");
		String eapVersion = config.getProperty("eap.version");
		
		if (VersionChecker.isCompatible(version, eapVersion)) {
			return CommonResponses.SUCCESS;
		}
		
		// The error text includes the running version, so the user can see what the backup was
		// compared against.
		return new OperationResponse(ResErrorCode.INCOMPATIBLE_VERSION, "Restore file is not"
		                + " compatible with Omada Controller " + eapVersion, null);
    }
    
    /**
     * A standalone check of two fixed strings that prints OK or FAIL to stderr. bVersions comes
     * from softVersion and sVersions from backupVersion, and only the first two parts are
     * compared. For 1.3.2 and 1.2.3, the major parts are both 1 and 2 < 3, so FAIL is printed.
     */
    public static void checkVersionOrder(String[] args) {
    	String backupVersion = "1.2.3";
    	String softVersion = "1.3.2";
    	
    	String[] bVersions = softVersion.split("\\.");
    	String[] sVersions = backupVersion.split("\\.");
    	
    	if (bVersions[1] == null || sVersions[1] == null) {
    		System.err.println("FAIL");
    		return;
    	}
    	int bv0 = Integer.parseInt(bVersions[0]);
    	int bv1 = Integer.parseInt(bVersions[1]);
    	int sv0 = Integer.parseInt(sVersions[0]);
    	int sv1 = Integer.parseInt(sVersions[1]);
    	
		if (sv0 > bv0 || (sv0 == bv0 && sv1 >= bv1)) {
			System.err.println("OK");
		} else {
			System.err.println("FAIL");
		}
	}
    
    /**
     * Returns false when the backup has no version or when either version fails to parse. For
     * example, a 2.6.1 backup against 2.7.0 returns false.
     */
    private boolean isVersionAtLeast(String tpVersion) {
        if (null == restoreVersion) {
            return false;
        }
        
        try {
            return CommonUtils.versionToInt(restoreVersion) >= CommonUtils.versionToInt(tpVersion);            
        } catch (Exception e) {
            log.warn("Parse Version wrong, restoreFileVersion is {}, and target version is {}",
                    restoreVersion, tpVersion);
            return false;
        }
    }
      
    /**
     * Check original backup file if contain input ap mac
     * @param apMac
     * @param macs
     * @return
     */
    private static boolean containsMac(String apMac, List<String> macs) {
    	// A null or empty list contains nothing, so the check short-circuits to false.
    	if (CollectionUtils.isEmpty(macs)) {
    		return false;
    	}
    	
    	return macs.contains(apMac);
    }
    
    /**
     * Returns the backup sites, in their order, other than Default and other than those whose
     * siteName already appears in origSites.
     */
    private List<Site> filterNewSites(List<Site> backupSites, List<Site> origSites) {
    	List<Site> newSites = new ArrayList<Site>();
    	
    	if (!CollectionUtils.isEmpty(backupSites)) {
    		for (Site backupSite : backupSites) {
        		if (backupSite.getSiteName().equals("Default")) {
        			continue;
        		}
        		
        		if (this.hasSiteNamed(backupSite.getSiteName(), origSites)) {
        			continue;
        		} else {
        			newSites.add(backupSite);
        		}
        	}
    	}
    	
    	return newSites;
    }
    
    /**
     * Linear search comparing siteName exactly; a null or empty list has no match.
     */
    private boolean hasSiteNamed(String siteName, List<Site> sites) {
    	if (CollectionUtils.isEmpty(sites)) {
    		return false;
    	}
    	
    	for (Site site : sites) {
    		if (site.getSiteName().equals(siteName)) {
    			return true;
    		}
    	}
    	
    	return false;
    }
    
	private void restoreApSite(Ap ap, Element apElement) {

        String apMac = ap.getMac();

		Element siteNode = apElement.element("site");
		if (siteNode != null) {
			String apSite = siteNode.getText();
			// When the AP moves to a different site, its stats under the old site are deleted
			// first.
			if (null != ap.getSite() && !ap.getSite().equals(apSite)) {
			    apService.deleteApStats(apMac, ap.getSite());
			}
			// The cache entry is invalidated while the AP still carries its old site, before the
			// new site is set.
			ApCacheService.invalidate(ap);
			ap.setSite(apSite);
			
			Element wlanGroup2gElement = apElement.element("wlanGroup2g");
			if (wlanGroup2gElement != null) {	
				// The wlanName attribute holds the escaped group name, and the element text holds
				// the group id.
				String wlanName = StringUtil.unescape(wlanGroup2gElement.attributeValue("wlanName"));
				ap.setWlan2g(wlanName);
				String wlanGroupId2G = wlanGroup2gElement.getText();
				ap.setWlanGroupId2G(wlanGroupId2G);
			}
			
			Element wlanGroup5gElement = apElement.element("wlanGroup5g");
			if (wlanGroup5gElement != null) {	
				String wlanName = StringUtil.unescape(wlanGroup5gElement.attributeValue("wlanName"));
				ap.setWlan5g(wlanName);
				String wlanGroupId5G = wlanGroup5gElement.getText();
				ap.setWlanGroupId5G(wlanGroupId5G);
			}
		} else {
			// Without a site element, the AP goes to Default and takes the default groups for
			// radio 0 and radio 1, when those exist.
			String siteName = "Default";
		    SiteHolder.setThreadSite(siteName);
			ap.setSite(siteName);

			WlanGroup defaultWlanGroup2g = wlanGroupService.getDefWlanByRadioId(0);
			if (defaultWlanGroup2g != null) {
				ap.setWlanGroupId2G(defaultWlanGroup2g.getWlanId());
				ap.setWlan2g(defaultWlanGroup2g.getName());
			}
			
			WlanGroup defaultWlanGroup5g = wlanGroupService.getDefWlanByRadioId(1);
			if (defaultWlanGroup5g != null) {
				ap.setWlanGroupId5G(defaultWlanGroup5g.getWlanId());
				ap.setWlan5g(defaultWlanGroup5g.getName());
			}
		}
	}
    
	/**
	 * 恢复ap的其他字段信息
	 */
    @SuppressWarnings("unchecked")
	private void restoreApDetails(Ap ap, Element apElement) {		
		Element nameElement = apElement.element("name");
		if (nameElement != null) {
		    // Names pass through CommonUtils.formatApName before being stored.
		    ap.setName(CommonUtils.formatApName(nameElement.getText()));
		}
		
		Element ipElement = apElement.element("ip");
        if (null != ipElement) {
            ap.setIp(ipElement.getText());
        }
        
        Element modelElement = apElement.element("model");
        if (null != modelElement) {
            ap.setModel(modelElement.getText());
        }
        
        Element firmwareVersionElement = apElement.element("firmwareVersion");
        if (null != firmwareVersionElement) {
            ap.setVersion(firmwareVersionElement.getText());
        }

        Element modelVersionElement = apElement.element("modelVersion");
        if (null != modelVersionElement) {
            ap.setModelVersion(modelVersionElement.getText());
        }

        Element modelModelVersionElement = apElement.element("modelModelVersion");
        if (null != modelModelVersionElement) {
            ap.setModelModelVersion(modelModelVersionElement.getText());
        }
        
        Element hwVersionElement = apElement.element("hwVersion");
        if (null != hwVersionElement) {
            ap.setHwVersion(hwVersionElement.getText());
        }
        
        Element adoptInfoElement = apElement.element("adoptInfo");
        if (null != adoptInfoElement) {
        	AdoptInfo adoptInfo = (AdoptInfo) JsonUtils.toObject(adoptInfoElement.getText(),
        		AdoptInfo.class);
            if (null != adoptInfo) {
            	ap.setAdoptInfo(adoptInfo);
            }
        }
        
        Element deviceMiscElement = apElement.element("deviceMisc");
        if (null != deviceMiscElement) {
        	DeviceMisc deviceMisc = (DeviceMisc) JsonUtils.toObject(deviceMiscElement.getText(),
        			DeviceMisc.class);
            if (null != deviceMisc) {
            	ap.setDeviceMisc(deviceMisc);
            }
        }
        
        Element ipSettingElement = apElement.element("ipsetting");
		if (ipSettingElement != null) {
			IpSetting setting = (IpSetting) JsonUtils.toObject(ipSettingElement.getText(), IpSetting.class);
			
			if (setting != null) {
			    // applyIpSetting runs before setIpSetting, so it compares the AP's current setting
			    // with the backup's.
			    applyIpSetting(ap, setting);
				ap.setIpSetting(setting);
			}
		}

		// Both are cleared first. A bindVlan element takes precedence, and lanPortSettings is read
		// only when there is no bindVlan element.
		ap.setBindVlan(null);
		ap.setLanPortSettings(null);
		
		Element bindVlanElement = apElement.element("bindVlan");
		if (bindVlanElement != null) {
			BindVlan bindVlan = (BindVlan) JsonUtils.toObject(bindVlanElement.getText(), BindVlan.class);
			if (bindVlan != null) {
				ap.setBindVlan(bindVlan);
			}
		} else {
			Element lanPortSettingElement = apElement.element("lanPortSettings");
			if (lanPortSettingElement != null) {
				List<LanPortSetting> lanPortSettings = 
					JsonUtils.toList(lanPortSettingElement.getText(), LanPortSetting.class);
				if (lanPortSettings != null) {
					ap.setLanPortSettings(lanPortSettings);
				}
			}
		}
		
		Element rogueStatusElement = apElement.element("rogueStatus");
		if (rogueStatusElement != null) {
			ap.setRogueStatus(Boolean.valueOf(rogueStatusElement.getText()));
		}
		
		// Without a customizeRegion attribute, radio settings are restored only when isSameCountry
		// holds between the AP's current customizeRegion and the region stored for its site. An
		// exception here is caught in restoreApSettings and skips the remaining fields of this AP.
		if (StringUtil.isEmpty(apElement.attributeValue("customizeRegion"))) {
			// 没有customizeRegion时，country没变才恢复radio数据
			if (!ChannelFrequencies.isSameCountry(ap.getDeviceMisc().getCustomizeRegion(), regionCodes.get(ap.getSite()))) {
				log.debug("old restore file checked and country is different, do not change radio config...");
			} else {
				log.debug("old restore file checked and country is same, override radio config with file...");
				restoreApRadios(ap, apElement);
			}
		} else {
			log.debug("new restore file checked, override radio config with file...");
			restoreApRadios(ap, apElement);
		}
		
		Element loadBalance2gElement = apElement.element("loadbalance2g");
		if (loadBalance2gElement != null) {
			LoadBalance loadBalance = (LoadBalance) JsonUtils.toObject(loadBalance2gElement.getText(), LoadBalance.class);
			if (loadBalance != null) {
				ap.setLoadBalance(loadBalance);
			}
		}
		
		Element loadBalance5gElement = apElement.element("loadbalance5g");
		if (loadBalance5gElement != null) {
			LoadBalance loadBalance = (LoadBalance) JsonUtils.toObject(loadBalance5gElement.getText(), LoadBalance.class);
			if (loadBalance != null) {
				ap.setLoadBalance5g(loadBalance);
			}
		}
		
		Element rssi2gElement = apElement.element("rssi2g");
		if (rssi2gElement != null) {
			RssiThreshold rssiThreshold = (RssiThreshold) JsonUtils.toObject(rssi2gElement.getText(), RssiThreshold.class);
			if (rssiThreshold != null) {
				ap.setRssi(rssiThreshold);
			}
		}
		
		Element rssi5gElement = apElement.element("rssi5g");
		if (rssi5gElement != null) {
			RssiThreshold rssiThreshold = (RssiThreshold) JsonUtils.toObject(rssi5gElement.getText(), RssiThreshold.class);
			if (rssiThreshold != null) {
				ap.setRssi5g(rssiThreshold);
			}
		}

		Element trunkElement = apElement.element("trunk");
		if (trunkElement != null) {
			TrunkSetting trunk = (TrunkSetting) JsonUtils.toObject(trunkElement.getText(), TrunkSetting.class);
			if (trunk != null) {
				ap.setTrunkSetting(trunk);
			}
		}

		// The 2.4 GHz overrides use radio id 0 and the 5 GHz overrides use radio id 1, matching
		// the wlan group ids set by restoreApSite.
		Element ssidOverridesElement = apElement.element("ssidoverrides2g");
		restoreSsidOverrides(ap, 0, ssidOverridesElement);
		
		ssidOverridesElement = apElement.element("ssidoverrides5g");
		restoreSsidOverrides(ap, 1, ssidOverridesElement);
		
		Element wirelessLinkedElement = apElement.element("wirelessLinked");
		if (wirelessLinkedElement != null) {
			ap.setWirelessLinked(Boolean.valueOf(wirelessLinkedElement.getText()));
		}
		
		Element controllerSetting = apElement.element("controllerSetting");
		if (controllerSetting != null) {
		    ControllerSetting cs = (ControllerSetting) JsonUtils.toObject(controllerSetting.getText(), ControllerSetting.class);
		    if (null != cs) {
		        ap.setControllerSetting(cs);
		    }
		}
		
		// Managed mark is reset to 0 for every restored AP.
		ap.setManagedMark(0);
		
		// A missing or unparseable location is replaced by an empty Location with zero
		// coordinates.
		Element locationElement = apElement.element("location");
        if (null != locationElement) {
            Location location = (Location) JsonUtils.toObject(locationElement.getText(), Location.class);
            if (null != location) {
                ap.setLocation(location);
            } else {
                // 恢复空的配置
                ap.setLocation(new Location(false,false,null,0.0,0.0));
            }
        } else {
            // 恢复空的配置
            ap.setLocation(new Location(false,false,null,0.0,0.0));
        }
	}    
    
    /**
     * Each radio is replaced only when its element exists and parses; otherwise the AP keeps its
     * current radio.
     */
    private void restoreApRadios(Ap ap, Element apElement) {       
        Element radio2gElement = apElement.element("radio2g");
        if (radio2gElement != null) {
            Radio radio = (Radio) JsonUtils.toObject(radio2gElement.getText(), Radio.class);
            if (radio != null) {
                ap.setRadio(radio);
            }
        }
		
        Element radio5gElement = apElement.element("radio5g");
        if (radio5gElement != null) {
            Radio radio = (Radio) JsonUtils.toObject(radio5gElement.getText(), Radio.class);
            if (radio != null) {
                ap.setRadio5g(radio);
            }
        }
    }
    
    private void restoreApAssociation(Ap ap, Element apElement) {
    	// The element holds a JSON string of the form name#flag, which must split into exactly two
    	// parts. For example, Office#true looks up profile Office in the AP's site and sets the
    	// scheduler action to true. Anything else, or an unknown profile, leaves the AP's
    	// scheduler fields unchanged.
    	Element apAssociationElement = apElement.element("apassociation");
		if (apAssociationElement != null) {
			String apAssociation = (String)JsonUtils.toObject(apAssociationElement.getText(), String.class);
			String[] splits = apAssociation.split("#");
			if(splits == null || splits.length != 2) {
				return;
			}
			String site = ap.getSite();
			if(site == null) {
				site = "Default";
			}
			//Ap profile
			String name = splits[0];
			Boolean inverse = Boolean.parseBoolean(splits[1]);
			Profile profile = profileRepository.findByNameAndSite(name, site);					
			if (profile == null) {
				return;
			}
			ap.setSchedulerAction(inverse);
			ap.setSchedulerId(profile.getId());
		}
    }
    
    private void restoreSsidOverrides(Ap ap, Integer radioId, Element ssidOverridesElement) {
        // An absent or empty element returns early and leaves that radio's overrides as they are.
        if (ssidOverridesElement == null || StringUtils.isEmpty(ssidOverridesElement.getText())) {
        	return;
        }

		List<SsidOverride> ssidOverrides = JsonUtils.toList(
			ssidOverridesElement.getText(), SsidOverride.class);
		if (!CollectionUtils.isEmpty(ssidOverrides)) {	
			String wlanId = null;
			// The wlan group id chosen here was set by restoreApSite, so that step must run first.
			if (radioId.intValue() == 0) {
				wlanId = ap.getWlanGroupId2G();
			} else {
				wlanId = ap.getWlanGroupId5G();
			}
			
			List<Ssid> ssids = ssidService.getSsidsByRadioIdAndWlanId(radioId, wlanId);
			// When the group has no SSIDs on this radio, the overrides are cleared instead of
			// stored.
			if (CollectionUtils.isEmpty(ssids)) {
				ssidOverrides = null;
			} else {
				for (SsidOverride override : ssidOverrides) {
					String globalSsid = override.getGlobalSsid();
					for (Ssid ssid : ssids) {
						// Each override's index becomes the id of the SSID whose name equals its
						// globalSsid; an override with no match keeps the index from the backup.
						if (ssid.getName().equals(globalSsid)) {
							override.setIndex(ssid.getIdInt());
						}
					}
				}
			}
		} else {
			ssidOverrides = null;
		}
		if (radioId.intValue() == 0) {
			ap.setSsidOverrides(ssidOverrides);
		} else {
			ap.setSsidOverrides5g(ssidOverrides);
		}
    }
    
	private void applyIpSetting(Ap ap, IpSetting setting) {
        // With no current IP setting there is nothing to compare, so no change is recorded.
        IpSetting oldIpSetting = ap.getIpSetting();
        if (null == oldIpSetting) {
            return;
        }
        
        if (apService.checkIpChange(oldIpSetting, setting)) {
            // The MAC is added to RestoreIpChangeSet whenever checkIpChange reports a difference
            // between the old and restored settings.
            RestoreIpChangeSet.add(ap.getMac());
        }
    }
	
	
    private void clearSchedules() {
       // Called once before any restore step; the actual deletion is done by deleteSchedules.
       deleteSchedules();
    }
	
	private void deleteSchedules() {
		taskService.deletAllSchedules();
	}
	
	private void clearMeshInfo() {
		// Every stored mesh statistics entry is deleted.
		statMeshInfoRepository.deleteAll();
	}
	
	private void buildMeshRelations() {
		
		// A new list replaces the old one, so relations from an earlier restore never carry over.
		meshRelations = new ArrayList<MeshRelation>();		
		List<Ap> adoptAps = apService.getAdoptAps();
    	
    	if(!CollectionUtils.isEmpty(adoptAps)) {
    		for(Ap ap: adoptAps) {
    			// The hop comes from meshService for each adopted AP. Child MACs come from its
    			// current mesh config and are left unset when there are none.
    			int hop = meshService.getHop(ap.getMac());
    			MeshRelation relation = new MeshRelation();
    			relation.setMac(ap.getMac());
    			relation.setHop(hop);
    			if (ap.getMeshConf() != null && !CollectionUtils.isEmpty(ap.getMeshConf().getChildApMacs())) {
    					relation.setChildApMacs(ap.getMeshConf().getChildApMacs());
    			}
    			meshRelations.add(relation);
    		}
    	}
    }
	
	private void restoreMaps(Element element) {
		
		Element map = element.element("map");
		
		if (null != map && !StringUtils.isEmpty(map.getText())) {
            List<com.elranex.eap.domain.eap.Map> maps = JsonUtils.toList(map.getText(), 
					com.elranex.eap.domain.eap.Map.class);
            if (!CollectionUtils.isEmpty(maps)) {
            	// Restored maps are passed to mapService.addMaps in one call.
            	mapService.addMaps(maps);
            }
        }
		
		Element mapFiles = element.element("mapFile");
        List<Element> fileList = null;
        if (null != mapFiles){
            fileList = mapFiles.elements("file");
            if (!CollectionUtils.isEmpty(fileList)){
                for (Element file : fileList){
                    Element fileIdNode = file.element("fileId");
                    Element fileDataNode = file.element("fileData");
                    // Spring's StringUtils.isEmpty on an Element is true only when it is null, so
                    // these act as null checks. Map files otherwise follow the same rules as
                    // portal picture files.
                    if (StringUtils.isEmpty(fileIdNode)){
                        continue;
                    }
                    String fileId = fileIdNode.getText();
                    if (StringUtils.isEmpty(fileDataNode)){
						/* remove the record that the file it links to does not exist anymore */
                        pictureService.delPictureRecordByFileId(fileId);
                    }else{
                        String fileData = fileDataNode.getText();
                        pictureService.savePictureBase64FileToGridfs(
                                fileId, fileData);
                    }

                }
            }
        }
		
	}
	
	private void restoreCloudKey(Element element) {
		
		Element cloudKeyNode = element.element("cloudKey");
        
        if (null != cloudKeyNode && !StringUtils.isEmpty(cloudKeyNode.getText())) {
        	// The cloud key text is wrapped under params and sent to both the basic and the
        	// network config calls, with ControlType.INTERNAL.
        	JSONObject object = new JSONObject();
        	object.put("params", cloudKeyNode.getText());
        	
        	cloudKeyService.setCloudKeyBasicConfig(ControlType.INTERNAL, object);
            cloudKeyService.setCloudKeyNetworkConfig(ControlType.INTERNAL, object);
        }
        
	}
	
	private void restoreClientHistory(Element element) {
		
		Element clientHistoryNode = element.element("clientHistory");
		
		if (null != clientHistoryNode && !StringUtils.isEmpty(clientHistoryNode.getText())) {
            List<ClientHistory> histories = JsonUtils.toList(clientHistoryNode.getText(), 
					ClientHistory.class);
            if (!CollectionUtils.isEmpty(histories)) {
            	// Histories are added in one call after the JSON list parses.
            	clientHistoryService.addHistories(histories);
            }
        }
		
	}	
    
	private void restoreLogs(Element element) {
		
		// Logs are deleted before loading, unlike alerts, history and guests, which are only
		// added.
		logService.deleteAllLogs();		
		
		Element logsNode = element.element("logs");
		
		if (null != logsNode && !StringUtils.isEmpty(logsNode.getText())) {
            List<LogInfo> logs = JsonUtils.toList(logsNode.getText(), 
					LogInfo.class);
            if (!CollectionUtils.isEmpty(logs)) {
            	logService.addLogs(logs);
            }
        }
		
	}
	
	private void restoreAlerts(Element element) {
		
		Element alertsNode = element.element("alerts");
		
		if (null != alertsNode && !StringUtils.isEmpty(alertsNode.getText())) {
            List<AlertInfo> alerts = JsonUtils.toList(alertsNode.getText(), 
					AlertInfo.class);
            if (!CollectionUtils.isEmpty(alerts)) {
            	alertService.addAlerts(alerts);
            }
        }
		
	}
	
	private void restoreGuests(Element element) {
		
		// Guests are read from the authInfo element.
		Element authInfoNode = element.element("authInfo");
		
		if (null != authInfoNode && !StringUtils.isEmpty(authInfoNode.getText())) {
            List<Guest> guests = JsonUtils.toList(authInfoNode.getText(), 
					Guest.class);
            if (!CollectionUtils.isEmpty(guests)) {
            	portalService.addGuests(guests);
            }
        }
		
	}
	
	private void restoreStats(Element element) {
		
		// Hourly and daily rate statistics are read from separate elements, and either may be
		// missing.
		Element raHourlyNode = element.element("raHourly");
		
		if (null != raHourlyNode && !StringUtils.isEmpty(raHourlyNode.getText())) {
            List<StatRAHourly> rateLimits = JsonUtils.toList(raHourlyNode.getText(), 
					StatRAHourly.class);
            if (!CollectionUtils.isEmpty(rateLimits)) {
            	rateLimitService.addStatRaHourly(rateLimits);
            }
        }
		
		Element raDailyNode = element.element("raDaily");
		
		if (null != raDailyNode && !StringUtils.isEmpty(raDailyNode.getText())) {
            List<StatRADaily> rateLimits = JsonUtils.toList(raDailyNode.getText(), 
					StatRADaily.class);
            if (!CollectionUtils.isEmpty(rateLimits)) {
            	rateLimitService.addStatRaDaily(rateLimits);
            }
        }
		
	}	
	
	private void restoreStatClients(Element element) {
		
		Element statClientNode = element.element("statClient");
		
		if (null != statClientNode && !StringUtils.isEmpty(statClientNode.getText())) {
            List<StatLifeClient> statClients = JsonUtils.toList(statClientNode.getText(), 
					StatLifeClient.class);
            if (!CollectionUtils.isEmpty(statClients)) {
            	// Lifetime client records are added one at a time through the stats service.
            	for (StatLifeClient statClient : statClients) {
            		rateLimitService.addStatLifeClient(statClient);
            	}
            }
        }
	}
	
	private Element decompressContent(Element element) throws DocumentException, IOException{
	    // For 3.0.0+ backups, the content attribute is base64-decoded, decompressed, read as UTF-8
	    // and parsed as a new root. restoreVersion must already be set, as parseBackupXml does. A
	    // null decompression result throws IllegalArgumentException, which falls outside
	    // parseBackupXml's catch.
	    if (isVersionAtLeast("3.0.0")){
            byte[] srcData = Base64.decodeBase64(element.attributeValue("content"));
            byte[] destData = CompressionUtil.decompress(srcData);
            if (null == destData){
                log.error("Decompress content is null");
                throw new IllegalArgumentException();
            }
            String destStr = new String(destData, "UTF-8");
            return parseRootElement(destStr);
	    } else {
            return element;
        }
	}

}
