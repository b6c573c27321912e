/*
 * Stores and serves the per-site controller settings (log mail, portal, QoS, time, device account,
 * wireless, global switches, SSH, management VLAN, band steering, mesh, roaming) as documents that
 * are mostly found by a fixed key plus the site bound to the current thread by SiteHolder. Typed
 * save methods write through the repositories, mark the site with
 * SiteHolder.needRefreshGlobalSetting, and can build a device config with messageObjectBuilder and
 * push it with recordService.refreshRecord. The request handlers that take a ControlType and a
 * JSONObject read its params object, check it, and usually take the per-site lock from
 * LockRegistry and re-check that the site exists. They then call those typed saves. The init
 * methods seed defaults without pushing anything, and deleteBySite removes the site's documents.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

import com.elranex.eap.constants.ProductInfo;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.LedStatus;
import com.elranex.eap.domain.eap.bean.GlobalStatInfo;
import com.elranex.eap.domain.eapsetting.DaylightSaving;
import com.elranex.eap.domain.eapsetting.Led;
import com.elranex.eap.domain.eapsetting.LogConfig;
import com.elranex.eap.domain.eapsetting.MacFilterGlobal;
import com.elranex.eap.domain.eapsetting.ManagementVlanConfig;
import com.elranex.eap.domain.eapsetting.QosConfig;
import com.elranex.eap.domain.eapsetting.SchedulerGlobal;
import com.elranex.eap.domain.eapsetting.SshConfig;
import com.elranex.eap.domain.eapsetting.TimeConfig;
import com.elranex.eap.domain.eapsetting.UserAccountConfig;
import com.elranex.eap.domain.eapsetting.WirelessAdvConfig;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.BackupInitData;
import com.elranex.eap.domain.globalsetting.BandSteering;
import com.elranex.eap.domain.globalsetting.GlobalEnable;
import com.elranex.eap.domain.globalsetting.HistoryRetentionSetting;
import com.elranex.eap.domain.globalsetting.LogSetting;
import com.elranex.eap.domain.globalsetting.ManagementVlanSetting;
import com.elranex.eap.domain.globalsetting.PortalSetting;
import com.elranex.eap.domain.globalsetting.QosSetting;
import com.elranex.eap.domain.globalsetting.SshSetting;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.globalsetting.TimeSetting;
import com.elranex.eap.domain.globalsetting.UserAccountSetting;
import com.elranex.eap.domain.globalsetting.Wireless;
import com.elranex.eap.domain.mesh.document.MeshSetting;
import com.elranex.eap.domain.meta.Data;
import com.elranex.eap.domain.roaming.document.RoamingSetting;
import com.elranex.eap.domain.roaming.json.issue.IssuedRoamingInfo;
import com.elranex.eap.domain.scheduler.bean.LogEmailScheduleType;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.exception.InvalidJsonException;
import com.elranex.eap.issue.config.BandSteeringConfig;
import com.elranex.eap.monitor.kickout.SiteQueries;
import com.elranex.eap.monitor.kickout.SiteDataCleaner;
import com.elranex.eap.monitor.globalsetting.model.AboutInfo;
import com.elranex.eap.monitor.globalsetting.model.GlobalEnableInfo;
import com.elranex.eap.monitor.globalsetting.model.LogSettingInfo;
import com.elranex.eap.monitor.globalsetting.model.MoreSettingsInfo;
import com.elranex.eap.monitor.globalsetting.model.QosSettingInfo;
import com.elranex.eap.monitor.globalsetting.model.UserAccountInfo;
import com.elranex.eap.monitor.globalsetting.model.WirelessSettingModel;
import com.elranex.eap.monitor.globalsetting.repo.GlobalEnableRepository;
import com.elranex.eap.monitor.globalsetting.repo.HistoryRetentionSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.LogSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.ManagementVlanSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.PortalSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.QosSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.SshSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.SsidRepository;
import com.elranex.eap.monitor.globalsetting.repo.TimeSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.UserAccountSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.WirelessSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.impl.BandSteeringRepository;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingServiceI;
import com.elranex.eap.monitor.globalsetting.service.MessageObjectBuilderI;
import com.elranex.eap.monitor.globalsetting.service.PortalSettingServiceI;
import com.elranex.eap.monitor.mesh.repo.MeshSettingRepository;
import com.elranex.eap.monitor.mesh.service.IMeshService;
import com.elranex.eap.monitor.monitor.service.AlertServiceI;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.monitor.service.ClientServiceI;
import com.elranex.eap.monitor.monitor.service.IOmadaLogService;
import com.elranex.eap.monitor.record.service.RecordServiceI;
import com.elranex.eap.monitor.roaming.repo.IRoamingSettingRepository;
import com.elranex.eap.monitor.site.service.SiteServiceI;
import com.elranex.eap.monitor.task.service.ScheduleServiceI;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.repo.filter.FilterRepository;
import com.elranex.eap.user.service.CSSettingService;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.mail.MailSender;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.restore.BackupManager;
import com.elranex.eap.util.restore.RestoreManager;
import com.elranex.eap.util.validation.BeanValidator;
import com.elranex.eap.util.validation.IpValidator;
import com.elranex.eap.common.lock.LockRegistry;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import javax.validation.Validator;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

/**
 * Extends FilterRepository<PortalSetting> so that the inherited getFilterQuery can build the Mongo
 * query for the portal grid; every other setting type goes through its own repository.
 */
@Component("globalSettingService")
@KeepClass
public class GlobalSettingService extends FilterRepository<PortalSetting> implements GlobalSettingServiceI {

	static final Logger logger = LoggerFactory.getLogger(GlobalSettingService.class);

	@Autowired
	private LogSettingRepository logSettingRepository;

	@Autowired
	private PortalSettingRepository portalSettingRepository;

	@Autowired
	private QosSettingRepository qosSettingRepository;

	@Autowired
	private TimeSettingRepository timeSettingRepository;

	@Autowired
	private UserAccountSettingRepository userAccountSettingRepository;

	@Autowired
	private SshSettingRepository sshSettingRepository;

	@Autowired
	ManagementVlanSettingRepository managementVlanSettingRepository;

	@Autowired
	private WirelessSettingRepository wirelessSettingRepository;

	@Autowired
	private GlobalEnableRepository globalEnableRepository;

	@Autowired
	private BandSteeringRepository bandSteeringRepository;

	@Autowired
	private SsidRepository ssidRepository;

	@Autowired
	private HistoryRetentionSettingRepository historyRetentionSettingRepository;

	@Autowired
	private MeshSettingRepository meshSettingRepository;

	@Autowired
	private IRoamingSettingRepository roamingSettingRepository;

	private MessageObjectBuilderI messageObjectBuilder;

	private RecordServiceI recordService;

	/**
	 * Used directly for the portal grid query and for the single backup snapshot document whose id
	 * is backupInit.
	 */
	private MongoTemplate mongoTemplate;

	/**
	 * Used for the AP lookup by MAC, for AP status counts and for the QoS check made before WMM is
	 * turned off.
	 */
	ApServiceI apService;
	private IMeshService meshService;
	private ClientServiceI clientService;
	private AlertServiceI alertService;
	private SiteServiceI siteService;

	/**
	 * Bean validation engine that BeanValidator applies to the wireless and log request models.
	 */
	private Validator validator;
	
	private CSSettingService csSettingService;

	private IOmadaLogService omadaLogService;
	private ScheduleServiceI scheduleService;
	/**
	 * Used only by deleteBySite, which hands portal deletion to this service instead of to the
	 * local portal repository.
	 */
	private PortalSettingServiceI portalSettingService;

	public void setScheduleService(ScheduleServiceI scheduleService) {
		this.scheduleService = scheduleService;
	}

	public void setOmadaLogService(IOmadaLogService omadaLogService) {
		this.omadaLogService = omadaLogService;
	}

	public void setLogSettingRepository(LogSettingRepository logSettingRepository) {
		this.logSettingRepository = logSettingRepository;
	}

	public void setPortalSettingRepository(PortalSettingRepository portalSettingRepository) {
		this.portalSettingRepository = portalSettingRepository;
	}

	public void setQosSettingRepository(QosSettingRepository qosSettingRepository) {
		this.qosSettingRepository = qosSettingRepository;
	}

	public void setTimeSettingRepository(TimeSettingRepository timeSettingRepository) {
		this.timeSettingRepository = timeSettingRepository;
	}

	public void setUserAccountSettingRepository(UserAccountSettingRepository userAccountSettingRepository) {
		this.userAccountSettingRepository = userAccountSettingRepository;
	}

	public void setSshSettingRepository(SshSettingRepository sshSettingRepository) {
		this.sshSettingRepository = sshSettingRepository;
	}

	public void setManagementVlanSettingRepository(ManagementVlanSettingRepository managementVlanSettingRepository) {
		this.managementVlanSettingRepository = managementVlanSettingRepository;
	}

	public void setWirelessSettingRepository(WirelessSettingRepository wirelessSettingRepository) {
		this.wirelessSettingRepository = wirelessSettingRepository;
	}

	public void setGlobalEnableRepository(GlobalEnableRepository globalEnableRepository) {
		this.globalEnableRepository = globalEnableRepository;
	}

	public void setMessageObjectBuilder(MessageObjectBuilderI messageObjectBuilder) {
		this.messageObjectBuilder = messageObjectBuilder;
	}

	public void setRecordService(RecordServiceI recordService) {
		this.recordService = recordService;
	}

	public void setBandSteeringRepository(BandSteeringRepository bandSteeringRepository) {
		this.bandSteeringRepository = bandSteeringRepository;
	}

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	public void setSsidRepository(SsidRepository ssidRepository) {
		this.ssidRepository = ssidRepository;
	}

	public void setHistoryRetentionSettingRepository(HistoryRetentionSettingRepository historyRetentionSettingRepository) {
		this.historyRetentionSettingRepository = historyRetentionSettingRepository;
	}

	public void setMeshSettingRepository(MeshSettingRepository meshSettingRepository) {
		this.meshSettingRepository = meshSettingRepository;
	}

	public void setApService(ApServiceI apService) {
		this.apService = apService;
	}

	public void setMeshService(IMeshService meshService) {
		this.meshService = meshService;
	}

	public void setClientService(ClientServiceI clientService) {
		this.clientService = clientService;
	}

	public void setAlertService(AlertServiceI alertService) { this.alertService = alertService; }

	public void setSiteService(SiteServiceI siteService) { this.siteService = siteService; }

	public void setValidator(Validator validator) {
		this.validator = validator;
	}

	public void setRoamingSettingRepository(IRoamingSettingRepository roamingSettingRepository) {
		this.roamingSettingRepository = roamingSettingRepository;
	}

	public void setCsSettingService(CSSettingService csSettingService) {
		this.csSettingService = csSettingService;
	}
	
	public void setPortalSettingService(PortalSettingServiceI portalSettingService) {
		this.portalSettingService = portalSettingService;
	}

	@Override
	public LogSetting getLogSetting() {
		// The site comes from SiteHolder's thread-bound value, so the caller must have set it
		// before calling; getLogSettingBySite runs the same lookup for a site it is given.
		String siteName = SiteHolder.getThreadSite();
		LogSetting logSetting = null;
		logSetting = logSettingRepository.findByKeyAndSite("log", siteName);
		return logSetting;
	}

	@Override
	public LogSetting getLogSettingBySite(String siteName){
		LogSetting logSetting = null;
		logSetting = logSettingRepository.findByKeyAndSite("log", siteName);
		return logSetting;
	}

	@Override
	public OperationResponse saveLogSetting(LogSetting logSettingReq, boolean sendRefreshMessage) {

		String key = "log";

		if (logSettingReq == null) {
			return new OperationResponse(ResErrorCode.INVALID_PARAMETERS);
		}

		// The stored document always takes the thread site and overrides any site carried by the
		// request.
		String site = SiteHolder.getThreadSite();
		logSettingReq.setSite(site);

		// not stored
		logSettingReq.setLogClientDetailAMF(null);

		// SSL defaults to off, so the port default below and the mail test both see a definite
		// value.
		if (logSettingReq.getSslEnable() == null) {
			logSettingReq.setSslEnable(false);
		}

		// The port default follows the SSL flag: 465 when SSL is on and 25 otherwise. A port given
		// in the request is kept even if it does not match the flag.
		if (logSettingReq.getPort() == null) {
			if (logSettingReq.getSslEnable()) {
				logSettingReq.setPort(465);
			} else {
				logSettingReq.setPort(25);
			}
		}

		boolean sendEmail = false;
		String toAddress = null;

		// The request is checked and a test mail is sent only when automatic mail is on. With it
		// off, the setting is saved without any mail traffic.
		if (Boolean.TRUE.equals(logSettingReq.getAutoMailEnable())) {

			// With authentication on, the user name must look like an address: a local part of
			// letters, digits and the listed symbols, then an @, then at least two dot-separated
			// labels. A plain admin is rejected with INVALID_PARAMETERS before anything is saved.
			if (Boolean.TRUE.equals(logSettingReq.getAuthEnable()) && !Pattern
					.compile("^[A-Za-z0-9.!#$%^&’*+/=?_`{|}~-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+$")
					.matcher(logSettingReq.getUserName()).matches()) {

				logger.warn("Authentication userName should be email format.");
				return new OperationResponse(ResErrorCode.INVALID_PARAMETERS);
			}

			String host = logSettingReq.getServer();
			boolean sslEnable = Boolean.TRUE.equals(logSettingReq.getSslEnable());
			boolean authEnable = Boolean.TRUE.equals(logSettingReq.getAuthEnable());
			// The sender is the login name when authentication is on and the configured from
			// address otherwise. The same value is reported back in the result as toAddress.
			String fromAddress = authEnable ? logSettingReq.getUserName() : logSettingReq.getFromAddress();
			// The test mail is sent synchronously before the save, so a wrong server, port or
			// credential stops the save. The controller name from CSSettingService goes into the
			// mail.
			sendEmail = MailSender.sendTestMail(host, logSettingReq.getPort(),
					sslEnable, authEnable, logSettingReq.getUserName(), logSettingReq.getPassword(),
					logSettingReq.getToAddress(), csSettingService.getCSSetting().getControllerName(), fromAddress);
			toAddress = fromAddress;

			// After a failed test nothing is stored, and the error message is formatted with the
			// recipient address taken from the request.
			if (!sendEmail) {
				Map<String, Object> rstMap = new HashMap<>();
				rstMap.put("sendEmail", true);
				rstMap.put("toAddress", toAddress);
				return new OperationResponse(ResErrorCode.EMAIL_SEND_FAILED, String.format(ResErrorCode.EMAIL_SEND_FAILED.getMessage(),
						logSettingReq.getToAddress()), rstMap);
			}

		}

		// The entity returned by the repository replaces the request object, so the later steps
		// work on what was stored.
		logSettingReq = logSettingRepository.save(logSettingReq);
		SiteHolder.needRefreshGlobalSetting(site);

		// Turning automatic mail off is reported to the log service for this site.
		// getAutoMailEnable is unboxed here, so it must be non-null by this point.
		if (!logSettingReq.getAutoMailEnable()) {
			omadaLogService.onEmailFeatureStopped(logSettingReq.getSite());
		}

		// The email schedule is updated on every save, whether or not mail is enabled, so it
		// follows the stored time mode and times.
		scheduleService.modifyLogEmailSchedule(logSettingReq);

		// The log config is built by messageObjectBuilder rather than taken from the request, and
		// it is pushed under the record key logSetting.
		if (sendRefreshMessage) {
			LogConfig config = messageObjectBuilder.createLogConfig();
			recordService.refreshRecord("logSetting", config);
		}

		// sendEmail is true only when a test mail went out, and toAddress is an empty string when
		// no mail was sent.
		Map<String, Object> rstMap = new HashMap<>();
		rstMap.put("sendEmail", sendEmail);
		rstMap.put("toAddress", null == toAddress ? "" : toAddress);
		return new OperationResponse(ResErrorCode.SUCCESS, rstMap);
	}

	@Deprecated
	@Override
	public PortalSetting getPortalSetting() {
		String site = SiteHolder.getThreadSite();
		PortalSetting portal = portalSettingRepository.findByKeyAndSite("portal", site);
		return portal;
	}

	@Override
	public PortalSetting getPortalSetting(String portalID) {
		// Looks the portal up by document id alone, with no site check.
		return portalSettingRepository.findOne(portalID);
	}

	@Override
	public List<PortalSetting> getPortalSettingList() {
		String site = SiteHolder.getThreadSite();
		List<PortalSetting> portalSettings = portalSettingRepository.findBySiteAndKey(site, "portal");

		// Each portal gets selectedSsid filled from the SSIDs whose portalId points at it. One
		// SSID query runs per portal, and names are de-duplicated through a HashSet, so their
		// order in the list is not fixed.
		for (PortalSetting portalSetting : portalSettings) {
			String portalId = portalSetting.getId();

			List<Ssid> ssids = ssidRepository.findByPortalId(portalId);

			Set<String> set = new HashSet<>();
			for (Ssid ssid : ssids) {
				set.add(ssid.getName());
			}

			List<String> list = new ArrayList<>(set);

			portalSetting.setSelectedSsid(list);
		}

		return portalSettings;
	}

	@Override
	public List<PortalSetting> getPortalSettingList(Grid<PortalSetting> grid) {
		QueryPage qp = grid.getQueryPage();
		QuerySort qs = grid.getQuerySort();
		List<QueryFilter> filters = grid.getFilters();
		List<String> searchFiltes = grid.getSearchFilters();

		// An absent filter list is replaced by an empty one before the inherited getFilterQuery
		// turns the search and column filters into a Mongo query.
		if (filters == null) {
			filters = new ArrayList<>();
		}
		Query query = getFilterQuery(searchFiltes, filters);
		// Sorting is applied only when the grid carries a sort; any direction other than asc sorts
		// descending.
		if (qs != null) {
			if (qs.getSortDirection().equals(QuerySort.SortDirection.asc)) {
				query.with(new Sort(Sort.Direction.ASC, qs.getSortKey()));
			} else {
				query.with(new Sort(Sort.Direction.DESC, qs.getSortKey()));
			}
		}
		if (qp != null) {
			// Paging passes the grid's page and size unchanged to PageRequest.
			query.with(new PageRequest(qp.getPage(), qp.getSize()));
		}
		// Restricts the result to portal documents through the key field.
		query.addCriteria(Criteria.where("key").is("portal"));
		List<PortalSetting> portalSettings = mongoTemplate.find(query, PortalSetting.class);

		// Fills selectedSsid the same way getPortalSettingList does, using one SSID query per
		// returned portal.
		for (PortalSetting portalSetting : portalSettings) {
			String portalId = portalSetting.getId();

			List<Ssid> ssids = ssidRepository.findByPortalId(portalId);

			Set<String> set = new HashSet<>();
			for (Ssid ssid : ssids) {
				set.add(ssid.getName());
			}

			List<String> list = new ArrayList<>(set);

			portalSetting.setSelectedSsid(list);
		}

		return portalSettings;
	}

	@Override
	public OperationResult savePortalSetting(PortalSetting portalSettingReq, boolean needRefresh) {
		if (portalSettingReq == null) {
			return CommonResponses.INVALID_PARAMETER_RESULT;
		}
		String site = SiteHolder.getThreadSite();
		portalSettingReq.setSite(site);
		SiteHolder.needRefreshGlobalSetting(site);
		portalSettingRepository.save(portalSettingReq);
		if (needRefresh) {
			// The refresh sends the whole portal config list built by messageObjectBuilder, not
			// just the changed portal, through the list-content variant of refreshRecord.
			List configs = messageObjectBuilder.createPortalConfig();
			recordService.refreshRecordForListContent("portalConfigList", configs);
		}

		return CommonResponses.SUCCESS_RESULT;
	}

	@Override
	public QosSetting getQosSetting() {
		String site = SiteHolder.getThreadSite();
		return qosSettingRepository.findByKeyAndSite("qos", site);
	}

	@Override
	public OperationResponse saveQosSetting(QosSetting qosReq, Integer radioid, boolean needRefresh) {
		String key = "qos";
		if (qosReq == null) {
			return new OperationResponse(ResErrorCode.INVALID_PARAMETERS);
		}
		String site = SiteHolder.getThreadSite();
		qosReq.setSite(site);
		qosSettingRepository.save(qosReq);
		SiteHolder.needRefreshGlobalSetting(site);
		if (needRefresh) {
			QosConfig config = null;
			QosConfig config1 = null;
			// radioid selects the records pushed: 0 sends qosConfig_2G, 1 sends qosConfig_5G, and
			// 2 builds both from radios 0 and 1. The setting is already saved by this point, so an
			// unknown radioid with needRefresh true returns INVALID_PARAMETERS after the write.
			// With needRefresh false, radioid is never read.
			switch (radioid) {
				case 0:
					config = messageObjectBuilder.createQoSConfig(radioid);
					recordService.refreshRecord("qosConfig_2G", config);
					break;
				case 1:
					config = messageObjectBuilder.createQoSConfig(radioid);
					recordService.refreshRecord("qosConfig_5G", config);
					break;
				case 2:
					config = messageObjectBuilder.createQoSConfig(0);
					config1 = messageObjectBuilder.createQoSConfig(1);
					recordService.refreshRecord("qosConfig_2G", config);
					recordService.refreshRecord("qosConfig_5G", config1);
					break;
				default:
					return new OperationResponse(ResErrorCode.INVALID_PARAMETERS);
			}
		}

		return CommonResponses.SUCCESS_RESPONSE;
	}

	@Override
	public TimeSetting getTimeSetting() {
		TimeSetting timeSetting = null;
		// Time is one document with id time, shared by every site. The stored dateTime is moved
		// forward by the time elapsed since lastModifiedTime: a clock saved at 10:00 and read five
		// minutes later comes back as 10:05. Only the returned object changes; nothing is saved.
		timeSetting = timeSettingRepository.findOne("time");
		if (timeSetting == null) {
			return null;
		}
		Long lastModifyTime = 0L;
		if (timeSetting.getDateTime() != null && timeSetting.getLastModifiedTime() != null) {
			lastModifyTime = new Date().getTime() - timeSetting.getLastModifiedTime();
			timeSetting.setDateTime(new Date(timeSetting.getDateTime().getTime() + lastModifyTime));
		}
		return timeSetting;
	}

	@Override
	public OperationResult saveTimeSetting(TimeSetting timeReq, int timeConfigType, boolean needRefresh) {
		String key = "time";
		if (timeReq == null) {
			return CommonResponses.INVALID_PARAMETER_RESULT;
		}

		// The id is forced to time, so every save overwrites the same document.
		if (timeReq.getId() == null || !timeReq.getId().equals(key)) {
			timeReq.setId(key);
		}
		// setNeedRefresh is called on every save, even when needRefresh is false.
		messageObjectBuilder.setNeedRefresh();
		// lastModifiedTime records the moment of saving, which getTimeSetting later uses to move
		// dateTime forward.
		timeReq.setLastModifiedTime(new Date().getTime());
		timeSettingRepository.save(timeReq);
		// The document is read back and compared by toString. A missing document or any difference
		// returns SAVE_FAILED_RESULT, and no record is pushed.
		TimeSetting timesetting = timeSettingRepository.findOne(key);
		if (timesetting == null || !timesetting.toString().equals(timeReq.toString())) {
			return CommonResponses.SAVE_FAILED_RESULT;
		}

		if (needRefresh) {
			TimeConfig config = null;
			DaylightSaving daylight = null;
			// timeConfigType 0 pushes only timeSetting, 1 only daylightSaving and 2 both. Any
			// other value pushes nothing but still reports success.
			switch (timeConfigType) {
				case 0:
					config = messageObjectBuilder.createTimeConfig();
					break;
				case 1:
					daylight = messageObjectBuilder.createDaylightSaving();
					break;
				case 2:
					config = messageObjectBuilder.createTimeConfig();
					daylight = messageObjectBuilder.createDaylightSaving();
					break;
				default:
					break;
			}

			if (config != null) {
				recordService.refreshRecord("timeSetting", config);
			}

			if (daylight != null) {
				recordService.refreshRecord("daylightSaving", daylight);
			}

		}
		return CommonResponses.SUCCESS_RESULT;
	}

	@Override
	public UserAccountSetting getUserAccountSetting() {
		String site = SiteHolder.getThreadSite();
		return userAccountSettingRepository.findByKeyAndSite("userAccount", site);
	}

	@Override
	public UserAccountSetting getUserAccountBySite(String Site){
		return userAccountSettingRepository.findByKeyAndSite("userAccount", Site);
	}

	@Override
	public OperationResponse setDeviceAccount(ControlType type, JSONObject req) {
		// optString gives an empty string for a missing field, so a missing new name or password
		// fails the 1 to 64 character pattern below.
		JSONObject params = req.optJSONObject("params");
		if(params == null) {
			logger.warn("Invalid request, params is null");
			return CommonResponses.INVALID_PARAMETER_RESPONSE;
		}

		String oldName = params.optString("oldUserName");
		String oldPassWord = params.optString("oldPassword");
		String userName = params.optString("newUserName");
		String password = params.optString("newPassword");

		// The new user name and password must be 1 to 64 characters in the octal range 041 to
		// 0176, which is printable ASCII from ! to ~. Spaces and non-ASCII characters are
		// rejected.
		Pattern p = Pattern.compile("^[\\041-\\0176]{1,64}$");
		if (!p.matcher(password).matches() || !p.matcher(userName).matches()) {
			return CommonResponses.INVALID_PARAMETER_RESPONSE;
		}

		// The account is read for the thread site. With no stored entry there is nothing to
		// compare against, and OPERATION_FAILED is returned.
		UserAccountSetting user = getUserAccountSetting();
		if (user == null) {
			logger.error("No user account entry found in database.");
			return new OperationResponse(ResErrorCode.OPERATION_FAILED);
		}
		String oldName_org = user.getUserName();
		String oldPassword_org = user.getPassword();
		// Both stored values must exactly match the old values from the request; either mismatch
		// returns ACCOUNT_MISMATCH.
		if (!oldPassword_org.equals(oldPassWord) || !oldName_org.equals(oldName)) {
			logger.warn("Old password/username is not corrected.");
			return new OperationResponse(ResErrorCode.ACCOUNT_MISMATCH);
		}

		user.setPassword(password);
		user.setUserName(userName);
		// The previous credentials are kept on the entity next to the new ones. The save that
		// follows also pushes the userAccount record.
		user.setOldName(oldName);
		user.setOldPassword(oldPassWord);

		return saveUserAccountSetting(user, true);
	}

	@Override
	public OperationResponse saveUserAccountSetting(UserAccountSetting user, boolean sendRefreshMessage) {
		if (user == null) {
			return new OperationResponse(ResErrorCode.OPERATION_FAILED);
		}
		// The key is filled in only when missing, while the site is always replaced by the thread
		// site.
		if (user.getKey() == null) {
			user.setKey("userAccount");
		}
		user.setSite(SiteHolder.getThreadSite());
		userAccountSettingRepository.save(user);
		if (sendRefreshMessage) {
			// The config is built from the passed entity rather than read back from the database.
			UserAccountConfig config = messageObjectBuilder.createUserAccountConfig(user);
			recordService.refreshRecord("userAccount", config);
		}

		return CommonResponses.SUCCESS_RESPONSE;
	}

	@Override
	public Wireless getWirelessSetting() {
		String site = SiteHolder.getThreadSite();
		return wirelessSettingRepository.findByKeyAndSite("wireless", site);
	}

	@Override
	public Boolean getChannelLimitInWireless(String site) {
		// An empty site, a missing document or an unset flag all give false.
		if (StringUtil.isEmpty(site)) { return false; }

		Wireless wireless = wirelessSettingRepository.findByKeyAndSite("wireless", site);
		if (wireless != null && wireless.getChannelLimitEnable() != null) {
			return wireless.getChannelLimitEnable();
		}

		return false;
	}

	/**
	 * Sets oldSetting's channel-limit flag to the new value for the comparison, then restores the
	 * stored flag, so oldSetting is unchanged when the method returns. Either argument being null
	 * gives false.
	 */
	private boolean isChannelLimitUnchanged(Wireless newSetting, Wireless oldSetting) {
		if (newSetting == null || oldSetting == null) { return false; }

		// We hold the old limit enable
		boolean oldLimit = oldSetting.getChannelLimitEnable();

		oldSetting.setChannelLimitEnable(newSetting.getChannelLimitEnable());
		boolean result = Objects.equals(newSetting, oldLimit);

		oldSetting.setChannelLimitEnable(oldLimit);

		return result;
	}

	@Override
	public OperationResponse getAdvanceWirelessSetting(ControlType type, JSONObject req) {
		JSONObject params = req.optJSONObject("params");
		if(params == null) {
			logger.warn("Invalid request, params is null.");
			return CommonResponses.INVALID_PARAMETER_RESPONSE;
		}
		// optInt gives 0 when type is missing, so such a request returns the 2.4 GHz values. Any
		// value other than 0 selects the 5 GHz values.
		Integer radioID = params.optInt("type");
		Wireless wireless = getWirelessSetting();
		WirelessSettingModel wirelessSetting = new WirelessSettingModel();
		if (radioID == 0) {
			wirelessSetting.setBasicRate(wireless.getBasicRate2g());
			wirelessSetting.setBeaconInterval(wireless.getBeaconInterval2g());
			wirelessSetting.setDtimPeriod(wireless.getDtimPeriod2g());
			wirelessSetting.setFragmentationThreshold(wireless.getFragmentationThreshold2g());
			wirelessSetting.setAirtimeFairness(wireless.getAirtimeFairness2g());
			wirelessSetting.setMcsIndex(wireless.getMcsIndex2g());
			wirelessSetting.setRtsThreshold(wireless.getRtsThreshold2g());
			wirelessSetting.setSupportRate(wireless.getSupportRate2g());
		} else {
			wirelessSetting.setBasicRate(wireless.getBasicRate5g());
			wirelessSetting.setBeaconInterval(wireless.getBeaconInterval5g());
			wirelessSetting.setDtimPeriod(wireless.getDtimPeriod5g());
			wirelessSetting.setFragmentationThreshold(wireless.getFragmentationThreshold5g());
			wirelessSetting.setAirtimeFairness(wireless.getAirtimeFairness5g());
			wirelessSetting.setMcsIndex(wireless.getMcsIndex5g());
			wirelessSetting.setRtsThreshold(wireless.getRtsThreshold5g());
			wirelessSetting.setSupportRate(wireless.getSupportRate5g());
			// Only the 5 GHz view carries the channel-limit flag.
			wirelessSetting.setChannelLimitEnable(wireless.getChannelLimitEnable());
		}

		OperationResponse response = new OperationResponse(ResErrorCode.SUCCESS);
		response.setResult(wirelessSetting);
		return response;
	}

	@Override
	public OperationResponse saveWirelessSetting(Wireless wirelessReq, Integer radioID, boolean needRefresh) {

		// The stored setting is read first because it is needed both for the no-change shortcut
		// and for the channel-limit comparison after the save.
		final Wireless oldSetting = getWirelessSetting();

		String key = "wireless";
		// radioID must lie in 0 to 2 before anything is written.
		if (wirelessReq == null || radioID < 0 || radioID > 2) {
			return CommonResponses.INVALID_PARAMETER_RESPONSE;
		}

		// A request equal to the stored document returns success with no save and no push; this
		// depends on Wireless.equals.
		if (wirelessReq.equals(oldSetting)) {
			return CommonResponses.SUCCESS_RESPONSE;
		}

		if (wirelessReq.getKey() == null) {
			wirelessReq.setKey(key);
		}
		String site = SiteHolder.getThreadSite();
		wirelessReq.setSite(site);
		wirelessSettingRepository.save(wirelessReq);
		SiteHolder.needRefreshGlobalSetting(site);

		if (needRefresh) {

			WirelessAdvConfig config2g = null;
			WirelessAdvConfig config5g = null;
			// radioID 0 builds only the 2.4 GHz config, 1 only the 5 GHz config, and 2 builds
			// both.
			switch (radioID) {
				case 0:
					config2g = messageObjectBuilder.createWirelessAdvConfig(0);
					break;
				case 1:
					config5g = messageObjectBuilder.createWirelessAdvConfig(1);
					break;
				case 2:
					config2g = messageObjectBuilder.createWirelessAdvConfig(0);
					config5g = messageObjectBuilder.createWirelessAdvConfig(1);
					break;
				default:
					return CommonResponses.INVALID_PARAMETER_RESPONSE;
			}

			if (config2g != null) {
				recordService.refreshRecord("wirelessAdv_2G", config2g);
			}
			// The 5 GHz record is pushed unless isChannelLimitUnchanged reports true for the new
			// and stored settings.
			if (config5g != null && !isChannelLimitUnchanged(wirelessReq, oldSetting)) {
				recordService.refreshRecord("wirelessAdv_5G", config5g);
			}

			// When a save for radio 1 changes the channel-limit flag, channel-limit alert
			// detection runs on a new thread, so the request returns without waiting. With no
			// stored setting, the old flag counts as false. The anonymous class captures site, the
			// request and the old flag, which are effectively final.
			if (radioID == 1 && wirelessReq.getChannelLimitEnable() != null) {
				Boolean oldLimitEnable = oldSetting == null ? false : oldSetting.getChannelLimitEnable();
				if (!wirelessReq.getChannelLimitEnable().equals(oldLimitEnable)) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							alertService.detectChannelLimitedEvents(site, wirelessReq, oldLimitEnable);
						}
					}).start();
				}
			}

		}

		return CommonResponses.SUCCESS_RESPONSE;
	}

	@Override
	public OperationResponse modifyAdvanceWirelessSetting(ControlType type, JSONObject req) {
		JSONObject params = req.optJSONObject("params");
		if(params == null) {
			logger.warn("Invalid request, params is null.");
			return CommonResponses.INVALID_PARAMETER_RESPONSE;
		}
		// params are mapped onto WirelessSettingModel and bean-validated before the site or the
		// stored setting is touched; a failing validation response is returned as it is.
		WirelessSettingModel advanceWirelessModel = JsonUtils.fromJson(params.toString(), WirelessSettingModel.class);

		OperationResponse response = BeanValidator.validate(validator, advanceWirelessModel);
		if (!response.success()){
			return response;
		}

		String site = SiteHolder.getThreadSite();
		if (StringUtil.isEmpty(site)) {
			return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
		}
		// The stored wireless document is changed under the per-site lock from LockRegistry, so
		// concurrent edits of one site run one at a time. The site is checked again inside the
		// lock; a site that no longer exists gets SITE_NOT_EXIST and its lock entry is removed.
		synchronized (LockRegistry.getSiteLock(site)) {
			
			if (!siteService.siteNameAlreadyExist(site)) {
				LockRegistry.removeSiteLock(site);
				return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
			}
			
			// With no stored document a new one is filled, so only the fields of the posted band
			// are set on it.
			Wireless wireless = getWirelessSetting();
			if (wireless == null) {
				wireless = new Wireless();
			}

			String postType = advanceWirelessModel.getPostType();
			// postType is matched ignoring case. The band's fields are copied and
			// saveWirelessSetting pushes only that band, still inside the lock. Any other postType
			// returns INVALID_PARAMETER_RESPONSE with nothing saved.
			if ("2.4GHz".equalsIgnoreCase(postType)) {
				wireless.setBeaconInterval2g(advanceWirelessModel.getBeaconInterval());
				wireless.setDtimPeriod2g(advanceWirelessModel.getDtimPeriod());
				wireless.setFragmentationThreshold2g(advanceWirelessModel.getFragmentationThreshold());
				wireless.setAirtimeFairness2g(advanceWirelessModel.getAirtimeFairness());
				wireless.setMcsIndex2g(advanceWirelessModel.getMcsIndex());
				wireless.setRtsThreshold2g(advanceWirelessModel.getRtsThreshold());
				wireless.setBasicRate2g(advanceWirelessModel.getBasicRate());
				wireless.setSupportRate2g(advanceWirelessModel.getSupportRate());
				return saveWirelessSetting(wireless, 0, true);
			} else if ("5GHz".equalsIgnoreCase(postType)) {
				wireless.setBeaconInterval5g(advanceWirelessModel.getBeaconInterval());
				wireless.setDtimPeriod5g(advanceWirelessModel.getDtimPeriod());
				wireless.setFragmentationThreshold5g(advanceWirelessModel.getFragmentationThreshold());
				wireless.setAirtimeFairness5g(advanceWirelessModel.getAirtimeFairness());
				wireless.setMcsIndex5g(advanceWirelessModel.getMcsIndex());
				wireless.setRtsThreshold5g(advanceWirelessModel.getRtsThreshold());
				wireless.setBasicRate5g(advanceWirelessModel.getBasicRate());
				wireless.setSupportRate5g(advanceWirelessModel.getSupportRate());
				// The channel limit is written only from a 5 GHz post, which lets
				// saveWirelessSetting start alert detection for radio 1.
				wireless.setChannelLimitEnable(advanceWirelessModel.getChannelLimitEnable());
				return saveWirelessSetting(wireless, 1, true);
			}	
			return CommonResponses.INVALID_PARAMETER_RESPONSE;
		}
	}

	@Override
	public boolean getMacFiltering() {

		// Reads through getGlobalEnbale, which creates and saves the default document on first
		// use, so a new site reports false.
		boolean enable = getGlobalEnbale().getMacFilteringEnable();

		return enable;
	}

	@Override
	public boolean getSchedultering() {
		// Uses the same lazily created document as getMacFiltering.
		boolean enble = getGlobalEnbale().getSchedulerEnable();

		return enble;

	}

	@Override
	public HistoryRetentionSetting getHistoryRetentionSetting() {
		// History retention is one document found by key only, not per site. On first read it is
		// created with a retention of 365 and saved.
		HistoryRetentionSetting historyRetentionSetting = historyRetentionSettingRepository.findByKey("historyRetention");
		if (historyRetentionSetting == null) {
			historyRetentionSetting = new HistoryRetentionSetting();
			historyRetentionSetting.setRetention(365);
			historyRetentionSetting.setKey("historyRetention");
			historyRetentionSettingRepository.save(historyRetentionSetting);
		}
		return historyRetentionSetting;
	}

	@Override
	public OperationResult saveHistoryRetentionSetting(HistoryRetentionSetting setting) {
		// An existing document keeps its id and takes only the new retention; otherwise the passed
		// object is saved as given. The result is always success.
		HistoryRetentionSetting historyRetentionSetting = historyRetentionSettingRepository.findByKey("historyRetention");
		if (historyRetentionSetting != null) {
			historyRetentionSetting.setRetention(setting.getRetention());
			historyRetentionSettingRepository.save(historyRetentionSetting);
		} else {
			historyRetentionSettingRepository.save(setting);
		}

		return new OperationResult(true, null);
	}

	@Override
	public boolean getLedStatus() {
		boolean enable = getGlobalEnbale().getLedOn();

		return enable;

	}

	@Override
	public SshSetting getSshSetting() {
		String site = SiteHolder.getThreadSite();
		return sshSettingRepository.findByKeyAndSite("ssh", site);
	}

	@Override
	public OperationResult saveSshSetting(SshSetting SshSettingReq, boolean sendRefreshMessage) {
		String key = "ssh";
		if (SshSettingReq == null) {
			return CommonResponses.INVALID_PARAMETER_RESULT;
		}
		if (SshSettingReq.getKey() == null) {
			SshSettingReq.setKey(key);
		}
		String site = SiteHolder.getThreadSite();
		SshSettingReq.setSite(site);
		sshSettingRepository.save(SshSettingReq);
		SiteHolder.needRefreshGlobalSetting(site);
		if (sendRefreshMessage) {
			SshConfig config = messageObjectBuilder.createSSHConfig(SshSettingReq);
			recordService.refreshRecord("ssh", config);
		}

		return CommonResponses.SUCCESS_RESULT;
	}

	@Override
	public ManagementVlanSetting getManagementVlanSetting() {
		String site = SiteHolder.getThreadSite();
		return managementVlanSettingRepository.findByKeyAndSite("managementVlan", site);
	}

	@Override
	public OperationResult saveManagementVlanSetting(ManagementVlanSetting ManagementVlanSettingReq,
													 boolean sendRefreshMessage) {
		String key = "managementVlan";
		if (ManagementVlanSettingReq == null) {
			return CommonResponses.INVALID_PARAMETER_RESULT;
		}

		// The key is filled in only when missing, and the pushed managementVlan record is built
		// from the request object.
		if (ManagementVlanSettingReq.getKey() == null) {
			ManagementVlanSettingReq.setKey(key);
		}
		String site = SiteHolder.getThreadSite();
		ManagementVlanSettingReq.setSite(site);
		managementVlanSettingRepository.save(ManagementVlanSettingReq);
		SiteHolder.needRefreshGlobalSetting(site);
		if (sendRefreshMessage) {
			ManagementVlanConfig config = messageObjectBuilder.createManagementVlanConfig(ManagementVlanSettingReq);
			recordService.refreshRecord("managementVlan", config);
		}
		return CommonResponses.SUCCESS_RESULT;
	}

	@Override
	public GlobalEnable getGlobalEnbale() {
		// The first read for a site creates and saves a document with the LED, MAC filtering and
		// scheduler all off, and marks the site, so this method does not return null.
		String key = "globalEnable";
		GlobalEnable ge = null;

		String site = SiteHolder.getThreadSite();
		ge = globalEnableRepository.findByKeyAndSite(key, site);
		if (ge == null) {
			ge = new GlobalEnable();
			ge.setKey(key);
			ge.setLedOn(false);
			ge.setMacFilteringEnable(false);
			ge.setSchedulerEnable(false);
			ge.setSite(site);
			globalEnableRepository.save(ge);
			SiteHolder.needRefreshGlobalSetting(site);
		}
		return ge;
	}

	@Override
	public GlobalEnable getGlobalEnbaleBySite(String site) {
		// Unlike getGlobalEnbale, this creates no default and returns null for a site without a
		// document.
		return globalEnableRepository.findByKeyAndSite("globalEnable", site);
	}

	@Override
	public OperationResponse saveGlobalEnable(GlobalEnable geReq, String filedName) {
		if (geReq == null) {
			return new OperationResponse(ResErrorCode.INVALID_PARAMETERS);
		}
		String site = SiteHolder.getThreadSite();
		geReq.setSite(site);
		globalEnableRepository.save(geReq);
		SiteHolder.needRefreshGlobalSetting(site);

		// filedName selects the one record pushed: macFilteringEnable pushes macFilterGlobal,
		// schedulerEnable pushes schedulerGlobal with the association mode, and ledOn pushes led.
		// The two radio names and any other name are saved without a push.
		switch (filedName) {
			case "macFilteringEnable":
				MacFilterGlobal mFilterGlobal = messageObjectBuilder.createMacFilterGlobal(geReq.getMacFilteringEnable());
				recordService.refreshRecord("macFilterGlobal", mFilterGlobal);
				break;
			case "schedulerEnable":
				SchedulerGlobal schedulerGlobal = messageObjectBuilder.createSchedulerGlobal(geReq.getSchedulerEnable(), geReq.getAssociationMode());
				recordService.refreshRecord("schedulerGlobal", schedulerGlobal);
				break;
			case "ledOn":
				// The LED record is limited by a query on the thread site and LedStatus.Site, and
				// creatLed gets null as its second argument.
				Led led = messageObjectBuilder.creatLed(geReq.getLedOn(), null);
				Query query = SiteQueries.siteAndLedQuery(SiteHolder.getThreadSite(), LedStatus.Site.val);
				recordService.refreshRecord("led", led, query);
				break;
			case "wirelessRadioEnable24":
			case "wirelessRadioEnable5":
				break;

			default:
				break;
		}

		return CommonResponses.SUCCESS_RESPONSE;
	}

	@Override
	public boolean saveGlobalEnable(GlobalEnable geReq, boolean sendRefreshMessage) {
		if (geReq == null) {
			return false;
		}
		String site = SiteHolder.getThreadSite();
		geReq.setSite(site);
		globalEnableRepository.save(geReq);
		SiteHolder.needRefreshGlobalSetting(site);
		// Pushes all three records at once. Here the LED record has no query, and creatLed gets
		// false as its second argument.
		if (sendRefreshMessage) {
			MacFilterGlobal mFilterGlobal = messageObjectBuilder.createMacFilterGlobal(geReq.getMacFilteringEnable());
			recordService.refreshRecord("macFilterGlobal", mFilterGlobal);
			SchedulerGlobal schedulerGlobal = messageObjectBuilder.createSchedulerGlobal(geReq.getSchedulerEnable(), geReq.getAssociationMode());
			recordService.refreshRecord("schedulerGlobal", schedulerGlobal);
			Led led = messageObjectBuilder.creatLed(geReq.getLedOn(), false);
			recordService.refreshRecord("led", led);
		}

		return true;
	}

	// use for init
	@Override
	public void initGlobalEnable(GlobalEnable config) {
		// The init methods store the given document under the thread site and push nothing to
		// devices; a null argument is ignored. This one keeps whatever key the config carries,
		// while most of the others force their fixed key.
		if (null != config) {
			String site = SiteHolder.getThreadSite();
			config.setSite(site);
			globalEnableRepository.save(config);
			SiteHolder.needRefreshGlobalSetting(site);
		}
		return;
	}

	// use for init
	@Override
	public void initSsh(SshSetting config) {
		String key = "ssh";
		if (config == null) {
			return;
		}
		String site = SiteHolder.getThreadSite();
		config.setSite(site);
		config.setKey(key);
		sshSettingRepository.save(config);
		SiteHolder.needRefreshGlobalSetting(site);

		// setNeedRefresh is called after the SSH, management VLAN, user account and time init, but
		// not after the other init methods.
		messageObjectBuilder.setNeedRefresh();
	}

	// use for init
	@Override
	public void initManagementVlan(ManagementVlanSetting config) {
		String key = "managementVlan";
		if (config == null) {
			return;
		}
		String site = SiteHolder.getThreadSite();
		config.setSite(site);
		config.setKey(key);
		managementVlanSettingRepository.save(config);
		SiteHolder.needRefreshGlobalSetting(site);
		messageObjectBuilder.setNeedRefresh();
	}

	// use for init
	@Override
	public void initUserAccountSetting(UserAccountSetting config) {
		String key = "userAccount";

		if (config == null) {
			return;
		}
		String site = SiteHolder.getThreadSite();
		config.setSite(site);
		config.setKey(key);
		userAccountSettingRepository.save(config);
		SiteHolder.needRefreshGlobalSetting(site);
		messageObjectBuilder.setNeedRefresh();
	}

	// use for init
	@Override
	public void initWireless(Wireless wireless) {
		if (wireless == null) {
			return;
		}

		// Airtime fairness on both bands and the channel limit are forced off, whatever the passed
		// object holds.
		wireless.setAirtimeFairness2g(false);
		wireless.setAirtimeFairness5g(false);
		wireless.setChannelLimitEnable(false);

		String site = SiteHolder.getThreadSite();
		wireless.setSite(site);
		wireless.setKey("wireless");
		wirelessSettingRepository.save(wireless);
		SiteHolder.needRefreshGlobalSetting(site);
	}

	// use for init
	@Override
	public void initPortalSetting(PortalSetting config) {
		String key = "portal";
		if (config == null) {
			return;
		}
		// The key is forced to portal, so the document is found by the portal list queries.
		if (config.getKey() == null || !config.getKey().equals(key)) {
			config.setKey(key);
		}

		String site = SiteHolder.getThreadSite();
		config.setSite(site);
		portalSettingRepository.save(config);
		SiteHolder.needRefreshGlobalSetting(site);
	}

	// use for init
	@Override
	public void initLogSetting(LogSetting logSetting) {
		String key = "log";
		if (logSetting == null) {
			return;
		}
		String siteName = SiteHolder.getThreadSite();
		logSetting.setSite(siteName);
		logSetting.setKey(key);
		logSettingRepository.save(logSetting);
		SiteHolder.needRefreshGlobalSetting(siteName);
	}

	// use for init
	@Override
	public void initQosSetting(QosSetting qosSetting) {
		String key = "qos";
		if (qosSetting == null) {
			return;
		}
		String site = SiteHolder.getThreadSite();
		qosSetting.setSite(site);
		qosSetting.setKey(key);
		qosSettingRepository.save(qosSetting);
		SiteHolder.needRefreshGlobalSetting(site);
	}

	// use for init
	@Override
	public void initTimeSetting(TimeSetting timeSetting) {
		String key = "time";
		if (timeSetting == null) {
			return;
		}
		// The time document ignores the site, and its id is forced to time as in saveTimeSetting.
		// lastModifiedTime starts the clock that getTimeSetting moves forward from.
		if (timeSetting.getId() == null || !timeSetting.getId().equals(key)) {
			timeSetting.setId(key);
		}
		messageObjectBuilder.setNeedRefresh();
		timeSetting.setLastModifiedTime(new Date().getTime());
		timeSettingRepository.save(timeSetting);
	}

	// use for init
	@Override
	public void initBandSteering() {
		// The defaults lie inside the ranges refreshBandSteering checks: connection 20 in 2..40,
		// difference 4 in 1..8, max failures 10 in 0..100. Band steering starts disabled, and the
		// site is not marked for refresh.
		BandSteering bs = new BandSteering();
		bs.setSite(SiteHolder.getThreadSite());
		bs.setKey("bandSteering");
		bs.setDifferenceThreshold(4);
		bs.setConnectionThreshold(20);
		bs.setMaxFailures(10);
		bs.setEnable(false);

		bandSteeringRepository.save(bs);
	}

	// use for backup
	@Override
	public void initBackupData(String json) {
		// The backup snapshot is one document with the fixed id backupInit. MongoTemplate.save
		// replaces it on each call, so only the latest JSON is kept.
		BackupInitData bkInitData = new BackupInitData();
		bkInitData.setId("backupInit");
		bkInitData.setJsonData(json);
		mongoTemplate.save(bkInitData);
	}

	@Override
	public Object getBackupDataById(String id) {
		if (id == null) {
			return null;
		}
		// Only the id qos is served: the snapshot JSON is parsed as Data and its QoS part
		// returned. Any other id, or a missing snapshot, gives null.
		if (id.equals("qos")) {
			BackupInitData data = mongoTemplate.findById("backupInit", BackupInitData.class);
			if (data == null) {
				return null;
			}
			Data datas = JsonUtils.fromJson(data.getJsonData(), Data.class);
			return datas.getQosSetting();
		}
		return null;
	}

	@Override
	public boolean isQoSWmmDisabled(int radioId) {
		final QosSetting setting = getQosSetting();
		// Radio 0 reads the 2.4 GHz WMM flag and any other value reads the 5 GHz flag. The flag is
		// unboxed, so a QoS setting with that flag must be stored.
		return radioId == 0 ? !setting.getWmmEnable24() : !setting.getWmmEnable5();
	}

	/**
	 * Deletes the settings stored for the current site.
	 */
	@Override
	public void deleteBySite() {
		// Each per-site document is looked up by its key and the thread site and deleted if found,
		// so missing ones are skipped. Portal settings are removed through portalSettingService.
		// The time and history retention documents, which are not stored per site, are left in
		// place.
		String site = SiteHolder.getThreadSite();

		GlobalEnable globalEnable = globalEnableRepository.findByKeyAndSite("globalEnable", site);
		if (globalEnable != null) {
			globalEnableRepository.delete(globalEnable);
		}

		LogSetting logSetting = logSettingRepository.findByKeyAndSite("log", site);
		if (logSetting != null) {
			logSettingRepository.delete(logSetting);
		}

		portalSettingService.deleteBySite(site);

		QosSetting qosSetting = qosSettingRepository.findByKeyAndSite("qos", site);
		if (qosSetting != null) {
			qosSettingRepository.delete(qosSetting);
		}

		UserAccountSetting userAccountSetting = userAccountSettingRepository.findByKeyAndSite("userAccount", site);
		if (userAccountSetting != null) {
			userAccountSettingRepository.delete(userAccountSetting);
		}

		Wireless wireless = wirelessSettingRepository.findByKeyAndSite("wireless", site);
		if (wireless != null) {
			wirelessSettingRepository.delete(wireless);
		}

		BandSteering bandSteering = bandSteeringRepository.findByKeyAndSite("bandSteering", site);
		if (bandSteering != null) {
			bandSteeringRepository.delete(bandSteering);
		}

		SshSetting sshSetting = sshSettingRepository.findByKeyAndSite("ssh", site);
		if (sshSetting != null) {
			sshSettingRepository.delete(sshSetting);
		}

		ManagementVlanSetting managementVlanSetting = managementVlanSettingRepository.findByKeyAndSite("managementVlan", site);
		if (managementVlanSetting != null) {
			managementVlanSettingRepository.delete(managementVlanSetting);
		}

		MeshSetting meshSetting = meshSettingRepository.findByKeyAndSite("mesh", site);
		if (meshSetting != null) {
			meshSettingRepository.delete(meshSetting);
		}

		RoamingSetting roamingSetting = roamingSettingRepository.findByKeyAndSite("roaming", site);
		if(null != roamingSetting) {
			roamingSettingRepository.delete(roamingSetting);
		}
	}

	@Override
	public BandSteering getBandSteering() {
		String site = SiteHolder.getThreadSite();
		return bandSteeringRepository.findByKeyAndSite("bandSteering", site);
	}

	@Override
	public OperationResponse getBandSteering(ControlType type, JSONObject req) {
		// Reads under the site lock with the same existence check the writes use. The result may
		// be null if the site has no band steering document.
		final String site = SiteHolder.getThreadSite();
		if (StringUtil.isEmpty(site)) {
			return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
		}
		synchronized (LockRegistry.getSiteLock(site)) {
			if (!siteService.siteNameAlreadyExist(site)) {
				LockRegistry.removeSiteLock(site);
				return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
			}
		
			BandSteering config = getBandSteering();
			OperationResponse response = new OperationResponse(ResErrorCode.SUCCESS);
			response.setResult(config);
			return response;
		}
	}

	@Override
	public OperationResponse refreshBandSteering(BandSteering bs){
		if (bs == null){
			return CommonResponses.INVALID_PARAMETER_RESPONSE;
		}
		// Thresholds are range-checked only when enabling, in the order connection (2..40),
		// difference (1..8), max failures (0..100), and the first failure picks the error code. A
		// connection threshold of 50 gives CONNECTION_THRESHOLD_INVALID even if the difference is
		// also out of range.
		if (bs.isEnable()){
			if (!IpValidator.isInRange(bs.getConnectionThreshold(), 2, 40)){
				return new OperationResponse(ResErrorCode.CONNECTION_THRESHOLD_INVALID);
			}else if (!IpValidator.isInRange(bs.getDifferenceThreshold(), 1, 8)){
				return new OperationResponse(ResErrorCode.DIFFERENCE_THRESHOLD_INVALID);
			}else if (!IpValidator.isInRange(bs.getMaxFailures(), 0, 100)){
				return new OperationResponse(ResErrorCode.MAX_FAILURES_INVALID);
			}
		}
		final String site = SiteHolder.getThreadSite();
		if (StringUtil.isEmpty(site)) {
			return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
		}
		synchronized (LockRegistry.getSiteLock(site)) {
			if (!siteService.siteNameAlreadyExist(site)) {
				LockRegistry.removeSiteLock(site);
				return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
			}
			BandSteering config = getBandSteering();
			// The document must already exist, as created by initBandSteering; this update never
			// creates one.
			if (config == null){
				return new OperationResponse(ResErrorCode.BAND_STEERING_NOT_FOUND);
			}
			config.setEnable(bs.isEnable());
			// Disabling changes only the enable flag, so thresholds set earlier are kept for the
			// next enable.
			if (bs.isEnable()){
				config.setConnectionThreshold(bs.getConnectionThreshold());
				config.setDifferenceThreshold(bs.getDifferenceThreshold());
				config.setMaxFailures(bs.getMaxFailures());
			}
			bandSteeringRepository.save(config);
			SiteHolder.needRefreshGlobalSetting(site);
		}

		// The push happens after the lock is released, and it is built from the request object bs.
		BandSteeringConfig config = new BandSteeringConfig(bs);
		recordService.refreshRecord("bandSteering", config);
		return CommonResponses.SUCCESS_RESPONSE;
	}

	@Override
	public OperationResponse modifyBandSteering(ControlType type, JSONObject req){
		JSONObject params = req.optJSONObject("params");
		if(params == null) {
			logger.warn("Invalid request, params is null.");
			return CommonResponses.INVALID_PARAMETER_RESPONSE;
		}
		// Every check and the save happen in refreshBandSteering.
		BandSteering bandSteering = JsonUtils.fromJson(params.toString(), BandSteering.class);
		OperationResponse response = refreshBandSteering(bandSteering);
		return response;
	}

	@Override
	public void initMeshSetting() {
		// A new site starts with mesh on, auto failover off, defGatewayEnable 0 with an empty
		// gateway, and full sector on.
		String site = SiteHolder.getThreadSite();
		MeshSetting meshSetting = new MeshSetting();
		meshSetting.setKey("mesh");
		meshSetting.setMeshEnable(true);
		meshSetting.setAutoFailoverEnable(false);
		meshSetting.setDefGatewayEnable(0);
		meshSetting.setGateway("");
		meshSetting.setFullSector(true);
		meshSetting.setSite(site);
		meshSettingRepository.save(meshSetting);
		SiteHolder.needRefreshGlobalSetting(site);
	}

	@Override
	public MeshSetting getMeshSetting() {
		String site = SiteHolder.getThreadSite();
		return meshSettingRepository.findByKeyAndSite("mesh", site);
	}

	@Override
	public MeshSetting getMeshSettingByMac(String mac) {
		String site = null;
		Ap ap = apService.getApByMac(mac);
		// An unknown MAC, or an AP whose site is the literal PENDING-SITE, gives null instead of a
		// mesh setting.
		if (ap != null && !ap.getSite().equals("PENDING-SITE")) {
			site = ap.getSite();
		}

		if (site == null) return null;

		MeshSetting setting = meshSettingRepository.findByKeyAndSite("mesh", site);

		return setting;
	}

	@Override
	public List<MeshSetting> getMeshSettingList() {
		// Returns the mesh documents of every site.
		List<MeshSetting> settings = meshSettingRepository.findByKey("mesh");

		return settings;
	}

	@Override
	public OperationResponse saveMeshSetting(MeshSetting meshReq, boolean needRefresh) {
		if (meshReq == null) {
			return CommonResponses.INVALID_PARAMETER_RESPONSE;
		}
		// Only an enabled mesh with defGatewayEnable 1 needs a gateway, and an empty one is
		// rejected before the lock is taken.
		if (meshReq.isMeshEnable()) {
			if (meshReq.getDefGatewayEnable() == 1 && StringUtils.isEmpty(meshReq.getGateway())) {
				logger.warn("Invalid input parameters of mesh setting");
				return CommonResponses.INVALID_PARAMETER_RESPONSE;
			}
		}

		String site = SiteHolder.getThreadSite();
		synchronized (LockRegistry.getSiteLock(site)) {
			if (!siteService.siteNameAlreadyExist(site)) {
				LockRegistry.removeSiteLock(site);
				return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
			}
			
			// Changes go into the stored document, so its id and site stay the same; a site
			// without one returns NOT_FOUND_RESPONSE.
			MeshSetting oldMeshSetting = meshSettingRepository.findByKeyAndSite("mesh", site);
			if (oldMeshSetting == null) {
				logger.error("Failed to find oldMeshSetting for site {}", site);
				return CommonResponses.NOT_FOUND_RESPONSE;
			}

			// compareMeshSetting decides what happens: below zero returns success with no save, 3
			// saves without sending, and 0, 1 or 2 save and send. For example, a stored setting
			// that is enabled with gateway mode 0 and failover off, and a request that differs
			// only by failover on, gives 3.
			int unchangeType = compareMeshSetting(meshReq, oldMeshSetting);
			if (unchangeType < 0) {
				return CommonResponses.SUCCESS_RESPONSE;
			}

			// only AutoFailoverEnable changed, no mesh message is sent
			if (unchangeType == 3) {
				needRefresh = false;
			}

			oldMeshSetting.setMeshEnable(meshReq.isMeshEnable());
			oldMeshSetting.setAutoFailoverEnable(meshReq.isAutoFailoverEnable());
			oldMeshSetting.setDefGatewayEnable(meshReq.getDefGatewayEnable());
			oldMeshSetting.setGateway(meshReq.getGateway());
			oldMeshSetting.setFullSector(meshReq.getFullSector());

			meshSettingRepository.save(oldMeshSetting);
			SiteHolder.needRefreshGlobalSetting(site);

			if (needRefresh) {
				// The request object, not the saved one, is sent together with the site and the
				// change type.
				meshService.sendMeshSetting(meshReq, site, unchangeType);
			}
		}
		return CommonResponses.SUCCESS_RESPONSE;
	}

	/*
	 * unchanged: -1, mesh disabled: 0, mesh enabled: 1,
	 * other changes: 2, only auto failover changed: 3
	 */
	private int compareMeshSetting(MeshSetting meshReq, MeshSetting meshSetting) {
		// Flips of the enable flag are checked first: on to off gives 0 and off to on gives 1.
		// When both are off, every other field is ignored and the result is -1.
		if (meshSetting.isMeshEnable() && !meshReq.isMeshEnable()) {
			return 0;
		}
		if (!meshSetting.isMeshEnable() && meshReq.isMeshEnable()) {
			return 1;
		}

		if (meshSetting.isMeshEnable() != meshReq.isMeshEnable()) {
			return -1;
		}

		if (!meshSetting.isMeshEnable()) {
			return -1;
		}
		
		// fullSector changed
		if (!meshSetting.getFullSector().equals(meshReq.getFullSector())) {
			return 2;
		}

		// default gateway mode changed
		if (meshSetting.getDefGatewayEnable() != meshReq.getDefGatewayEnable()) {
			return 2;
		}
		// With gateway mode 0 the gateway address is ignored, and only the failover flag can count
		// as a change.
		if (meshSetting.getDefGatewayEnable() == 0) {
			if (meshSetting.isAutoFailoverEnable() !=
					meshReq.isAutoFailoverEnable()) {
				return 3;
			}
			return -1;
		} else {
			// A gateway change counts only when both the stored and the requested addresses are
			// non-empty, so setting or clearing an address on one side alone does not give 2.
			if (!StringUtil.isEmpty(meshSetting.getGateway()) &&
					!StringUtil.isEmpty(meshReq.getGateway())) {
				if (!meshSetting.getGateway()
						.equals(meshReq.getGateway())) {
					return 2;
				}
			}
			if (meshSetting.isAutoFailoverEnable() !=
					meshReq.isAutoFailoverEnable()) {
				return 3;
			}
			return -1;
		}
	}

	@Override
	public OperationResponse getGlobalStat(ControlType type, JSONObject req) {
		// One filter list is cleared and refilled for each count. APs are counted for status 1, 0,
		// 2 and 4 into apConNum, apDisNum, apPendNum and apIsoNum. Active clients are split by
		// isGuest, and the alert count takes unread entries at level Alert.
		List<QueryFilter> queryFilterList =new ArrayList<>();
		QueryFilter conFilter = new QueryFilter("status", 1, QueryFilter.FilterType.eq);
		queryFilterList.add(conFilter);
		long apConNum= apService.count(queryFilterList, null);

		queryFilterList.clear();
		QueryFilter discFilter = new QueryFilter("status", 0, QueryFilter.FilterType.eq);
		queryFilterList.add(discFilter);
		long apDisNum= apService.count(queryFilterList, null);

		queryFilterList.clear();
		QueryFilter pendFilter = new QueryFilter("status", 2, QueryFilter.FilterType.eq);
		queryFilterList.add(pendFilter);
		long apPendNum = apService.count(queryFilterList, null);

		queryFilterList.clear();
		QueryFilter isoFilter = new QueryFilter("status", 4, QueryFilter.FilterType.eq);
		queryFilterList.add(isoFilter);
		long apIsoNum = apService.count(queryFilterList, null);

		//Client guest
		queryFilterList.clear();
		QueryFilter isActiveFilter = new QueryFilter("isActive", true, QueryFilter.FilterType.eq);
		queryFilterList.add(isActiveFilter);
		QueryFilter isGuestFilter = new QueryFilter("isGuest", true, QueryFilter.FilterType.eq);
		queryFilterList.add(isGuestFilter);
		long guestClientNum = clientService.count(queryFilterList, null);

		//Client user
		queryFilterList.clear();
		isActiveFilter = new QueryFilter("isActive", true, QueryFilter.FilterType.eq);
		queryFilterList.add(isActiveFilter);
		isGuestFilter = new QueryFilter("isGuest", false, QueryFilter.FilterType.eq);
		queryFilterList.add(isGuestFilter);
		long userClientNum = clientService.count(queryFilterList, null);

		//unread alert
		queryFilterList.clear();
		QueryFilter unreadFilter = new QueryFilter("read", false, QueryFilter.FilterType.eq);
		queryFilterList.add(unreadFilter);
		QueryFilter levelFilter =  new QueryFilter("level", "Alert", QueryFilter.FilterType.eq);
		queryFilterList.add(levelFilter);

		// If the current-user check throws, it is logged and currentUser stays false for the alert
		// count.
		boolean currentUser = false;
		try {
			currentUser = SiteDataCleaner.checkCurrentUser();
		} catch (Exception e) {
			logger.warn("User not logged in.");
		}

		long alertNum = omadaLogService.count(queryFilterList, null, currentUser);
		GlobalStatInfo stat = new GlobalStatInfo(apConNum, apDisNum, apPendNum, apIsoNum,
				guestClientNum, userClientNum, alertNum);

		return new OperationResponse(ResErrorCode.SUCCESS, stat);
	}

	@Override
	public OperationResponse getLogSetting(ControlType type, JSONObject req) {
		// A site with no stored log setting gets the defaults from createDefaultLogSetting, which
		// are returned but not saved.
		LogSetting logSetting = getLogSetting();
		if (logSetting == null) {
			logSetting = createDefaultLogSetting();
		}
		LogSettingInfo logSettingInfo = new LogSettingInfo();
		logSettingInfo.setAutoMailEnable(logSetting.getAutoMailEnable());
		logSettingInfo.setFromAddress(logSetting.getFromAddress());
		logSettingInfo.setToAddress(logSetting.getToAddress());
		logSettingInfo.setAuthEnable(logSetting.getAuthEnable());
		logSettingInfo.setPort(logSetting.getPort());
		logSettingInfo.setSslEnable(logSetting.getSslEnable());
		logSettingInfo.setPassword(logSetting.getPassword());
		logSettingInfo.setPort(logSetting.getPort());
		logSettingInfo.setServer(logSetting.getServer());
		logSettingInfo.setUserName(logSetting.getUserName());
		logSettingInfo.setTimeMode(logSetting.getTimeMode());
		logSettingInfo.setFixationTimeH(logSetting.getFixationTimeH());
		logSettingInfo.setFixationTimeM(logSetting.getFixationTimeM());
		logSettingInfo.setPeriodTime(logSetting.getPeriodTime());
		logSettingInfo.setServerEnable(logSetting.getServerEnable());
		logSettingInfo.setLogServerIp(logSetting.getLogServerIp());
		logSettingInfo.setLogServerPort(logSetting.getLogServerPort());
		logSettingInfo.setLogClientDetailLS(logSetting.getLogClientDetailLS());

		return new OperationResponse(ResErrorCode.SUCCESS, logSettingInfo);
	}

	private LogSetting createDefaultLogSetting() {
		LogSetting logSetting = new LogSetting();
		logSetting.setKey("log");
		logSetting.setPort(25);
		logSetting.setAutoMailEnable(false);
		logSetting.setServerEnable(false);
		logSetting.setLogServerIp("0.0.0.0");
		logSetting.setLogServerPort(514);
		return logSetting;
	}

	@Override
	public OperationResponse modifyLogSetting(ControlType type, JSONObject req) {
		JSONObject params = req.optJSONObject("params");
		if(params == null) {
			logger.warn("Invalid request, params is null.");
			return CommonResponses.INVALID_PARAMETER_RESPONSE;
		}

		// The params JSON becomes a LogSettingInfo and is bean-validated before the site lock is
		// taken.
		LogSettingInfo infoLogSetting = (LogSettingInfo) JsonUtils.fromJson(params.toString(),LogSettingInfo.class);

		OperationResponse response = BeanValidator.validate(validator, infoLogSetting);
		if (!response.success()){
			return response;
		}

		String site = SiteHolder.getThreadSite();
		if (StringUtil.isEmpty(site)) {
			return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
		}
		synchronized (LockRegistry.getSiteLock(site)) {
			if (!siteService.siteNameAlreadyExist(site)) {
				LockRegistry.removeSiteLock(site);
				return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
			}
		
			// Starts from the stored document, so fields of disabled features keep their stored
			// values.
			LogSetting logSetting = getLogSetting();
			if (logSetting == null) {
				logSetting = new LogSetting();
			}
			logSetting.setAutoMailEnable(infoLogSetting.getAutoMailEnable());
			// Mail fields are copied only when automatic mail is on; turning mail off changes only
			// the flag.
			if (infoLogSetting.getAutoMailEnable()) {
				logSetting.setToAddress(infoLogSetting.getToAddress());
				logSetting.setPort(infoLogSetting.getPort());
				logSetting.setSslEnable(infoLogSetting.getSslEnable());
				logSetting.setAuthEnable(infoLogSetting.getAuthEnable());
				// With authentication on, the login name and password are kept, a missing password
				// becomes empty, and the from address is cleared. With it off, only the from
				// address is kept and the credentials are cleared.
				if (infoLogSetting.getAuthEnable()) {
					logSetting.setFromAddress(null);
					logSetting.setUserName(infoLogSetting.getUserName());
					logSetting.setPassword(infoLogSetting.getPassword()!=null?infoLogSetting.getPassword():"");
				} else {
					logSetting.setFromAddress(infoLogSetting.getFromAddress());
					logSetting.setUserName(null);
					logSetting.setPassword(null);
				}

				logSetting.setPort(infoLogSetting.getPort());
				logSetting.setServer(infoLogSetting.getServer());
				logSetting.setTimeMode(infoLogSetting.getTimeMode());
				// In period mode only the period is copied. Any other mode copies the fixed hour
				// and minute, so the other mode's stored values remain.
				if (LogEmailScheduleType.PERIOD.getMode().equals(logSetting.getTimeMode())) {
					logSetting.setPeriodTime(infoLogSetting.getPeriodTime());
				} else {
					logSetting.setFixationTimeH(infoLogSetting.getFixationTimeH());
					logSetting.setFixationTimeM(infoLogSetting.getFixationTimeM());
				}
			}

			logSetting.setServerEnable(infoLogSetting.getServerEnable());
			// Remote log server fields are copied only when the server is enabled.
			if (infoLogSetting.getServerEnable()) {
				logSetting.setLogServerIp(infoLogSetting.getLogServerIp());
				logSetting.setLogServerPort(infoLogSetting.getLogServerPort());
				logSetting.setLogClientDetailLS(infoLogSetting.getLogClientDetailLS());
			}

			// saveLogSetting runs inside the lock, so a test mail and the logSetting push both
			// happen before the lock is released.
			return saveLogSetting(logSetting, true);
		}
	}


	@Override
	public OperationResponse getDeviceAccount(ControlType type, JSONObject req) {
		// Returns the stored user name and password as the old values; with no entry the method
		// returns null instead of a response.
		UserAccountSetting user = getUserAccountSetting();
		if (user == null) {
			return null;
		}
		UserAccountInfo userAccountInfo = new UserAccountInfo();
		userAccountInfo.setOldUserName(user.getUserName());
		userAccountInfo.setOldPassword(user.getPassword());
		logger.debug("*******entry:*******{}", userAccountInfo.getOldUserName());
		return new OperationResponse(ResErrorCode.SUCCESS, userAccountInfo);

	}

	@Override
	public OperationResponse getMoreSettings(ControlType type, JSONObject req) {
		MoreSettingsInfo moreSettingsInfo = new MoreSettingsInfo();

		// Combines the retention (created with 365 on first read), the LED flag (default document
		// created if absent), SSH and management VLAN. The SSH and VLAN documents are read without
		// a null check, so they must exist.
		moreSettingsInfo.setHistoryRetention(getHistoryRetentionSetting().getRetention());
		moreSettingsInfo.setLedOn(getGlobalEnbale().getLedOn());
		SshSetting sshSetting = getSshSetting();
		moreSettingsInfo.setSshEnable(sshSetting.getSshenable());
		moreSettingsInfo.setSshServerPort(sshSetting.getSshserverPort());
		ManagementVlanSetting vlanSetting = getManagementVlanSetting();
		moreSettingsInfo.setManagementVlanEnable(vlanSetting.getManagementVlanEnable());
		moreSettingsInfo.setManagementVlanId(vlanSetting.getManagementVlanId());
		return new OperationResponse(ResErrorCode.SUCCESS, moreSettingsInfo);
	}

	@Override
	public OperationResponse getGlobalEnableSetting(ControlType type, JSONObject req) {
		OperationResponse response = new OperationResponse(ResErrorCode.SUCCESS, getGlobalEnbale());
		return response;
	}

	@Override
	public OperationResponse modifyGlobalEnableSetting(ControlType type, JSONObject req) {
		JSONObject params = req.optJSONObject("params");
		if(params == null) {
			logger.warn("Invalid request, params is null.");
			return CommonResponses.INVALID_PARAMETER_RESPONSE;
		}
		
		GlobalEnableInfo inputGlobalEnable = JsonUtils.fromJson(params.toString(), GlobalEnableInfo.class);
		
		// keyType selects the one flag copied into the stored document, and the scheduler branch
		// also copies the association mode. Each branch passes keyType to saveGlobalEnable, which
		// pushes the matching record; an unknown keyType returns INVALID_PARAMETERS.
		String keyType = inputGlobalEnable.getKeyType();
		if (keyType.equals("macFilteringEnable")) {
			GlobalEnable globalEnable = getGlobalEnbale();
			globalEnable.setMacFilteringEnable(inputGlobalEnable.getMacFilteringEnable());
			OperationResponse response = saveGlobalEnable(globalEnable, keyType);
			return response;
		} else if (keyType.equals("schedulerEnable")) {
			GlobalEnable globalEnable = getGlobalEnbale();
			globalEnable.setSchedulerEnable(inputGlobalEnable.getSchedulerEnable());
			globalEnable.setAssociationMode(inputGlobalEnable.getAssociationMode());
			OperationResponse response = saveGlobalEnable(globalEnable, keyType);
			return response;
		} else if (keyType.equals("ledOn")) {
			GlobalEnable globalEnable = getGlobalEnbale();
			globalEnable.setLedOn(inputGlobalEnable.getLedOn());
			OperationResponse response = saveGlobalEnable(globalEnable, keyType);
			return response;
		} else {
			return new OperationResponse(ResErrorCode.INVALID_PARAMETERS);
		}
	}

	@Override
	public OperationResponse getAboutInfo(ControlType controlType, JSONObject jsonObject) {
		AboutInfo aboutInfo = new AboutInfo(ProductInfo.version, ProductInfo.copyright);
		return new OperationResponse(ResErrorCode.SUCCESS, aboutInfo);
	}

	@Override
	public OperationResponse getGridPortalSettings (ControlType type, JSONObject req) {
		JSONObject params = req.optJSONObject("params");
		if (params == null) {
			logger.warn("Invalid request, params is null.");
			return CommonResponses.INVALID_PARAMETER_RESPONSE;
		}

		QueryData queryData = JsonUtils.fromJson(params.toString(), QueryData.class);

		Grid<PortalSetting> grid = new Grid<>(queryData);
		// With no sort name given, the query data is set to sort by id in ascending order.
		if (StringUtil.isEmpty(queryData.getSortName())) {
			queryData.setSortName("id");
			queryData.setSortOrder("asc");
		}

		grid.initFilters(queryData.getFilters());
		// totalRows is the number of all portal documents of the site from getPortalSettingList,
		// counted without the grid filters.
		grid.setTotalRows(getPortalSettingList().size());
		List<PortalSetting> portals = getPortalSettingList(grid);
		// Rows are numbered from (currentPage - 1) * pageSize + 1, so page 3 with size 10 numbers
		// the rows 21 to 30.
		int index = (queryData.getCurrentPage() - 1) * queryData.getCurrentPageSize();

		int count = 1;
		for (PortalSetting portalSetting : portals) {
			portalSetting.setIndex(index + count);
			count++;

			// For cloud requests the built-in background path gets a leading dot, which makes it
			// relative.
			if (ControlType.CLOUD == type){
				if ("/theme/img/portal/background.jpg".equals(portalSetting.getBackgroundPath())){
					portalSetting.setBackgroundPath("./theme/img/portal/background.jpg");
				}
			}
		}
		grid.setData(portals);

		return new OperationResponse(ResErrorCode.SUCCESS, grid);
	}

	@Override
	public OperationResponse getQosSetting(ControlType type, JSONObject req) {
		JSONObject params = req.optJSONObject("params");
		if(params == null) {
			logger.warn("Invalid request, params is null.");
			return CommonResponses.INVALID_PARAMETER_RESPONSE;
		}

		// keyType must be exactly 2.4GHz or 5GHz, matched with case here, unlike the wireless
		// postType. An unknown keyType or a missing setting gives SUCCESS with a null result.
		String keyType = params.optString("keyType");
		if (StringUtil.isEmpty(keyType)) {
			return new OperationResponse(ResErrorCode.INVALID_PARAMETERS);
		}
		QosSetting qosSetting = getQosSetting();
		if (qosSetting == null) {
			return new OperationResponse(ResErrorCode.SUCCESS , null);
		} 
		QosSettingInfo qosSettingInfo = new QosSettingInfo();
		if (keyType.equals("2.4GHz")) {
			qosSettingInfo.setApEdcaParams(qosSetting.getApEdcaParams24());
			qosSettingInfo.setStationEdcaParams(qosSetting.getStationEdcaParams24());
			qosSettingInfo.setDeliveryEnable(qosSetting.getDeliveryEnable24());
			qosSettingInfo.setNoAcknowledgement(qosSetting.getNoAcknowledgement24());
			qosSettingInfo.setWmmEnable(qosSetting.getWmmEnable24());
		} else if (keyType.equals("5GHz")) {
			qosSettingInfo.setApEdcaParams(qosSetting.getApEdcaParams5());
			qosSettingInfo.setStationEdcaParams(qosSetting.getStationEdcaParams5());
			qosSettingInfo.setDeliveryEnable(qosSetting.getDeliveryEnable5());
			qosSettingInfo.setNoAcknowledgement(qosSetting.getNoAcknowledgement5());
			qosSettingInfo.setWmmEnable(qosSetting.getWmmEnable5());
		} else {
			return new OperationResponse(ResErrorCode.SUCCESS , null);
		}

		return new OperationResponse(ResErrorCode.SUCCESS, qosSettingInfo);
	}

	@Override
	public OperationResponse getInitQosSetting(ControlType type, JSONObject req) {
		JSONObject params = req.optJSONObject("params");
		if(params == null) {
			logger.warn("Invalid request, params is null.");
			return CommonResponses.INVALID_PARAMETER_RESPONSE;
		}
		String keyType = params.optString("keyType");
		if(StringUtil.isEmpty(keyType)){
			return new OperationResponse(ResErrorCode.INVALID_PARAMETERS);
		}
		// Uses the same mapping as getQosSetting, but reads from the QoS part of the backupInit
		// snapshot.
		QosSetting qosSetting = (QosSetting) getBackupDataById("qos");
		if(qosSetting == null){
			return new OperationResponse(ResErrorCode.SUCCESS , null);
		} 
		QosSettingInfo qosSettingInfo = new QosSettingInfo();
		if (keyType.equals("2.4GHz")) {
			qosSettingInfo.setApEdcaParams(qosSetting.getApEdcaParams24());
			qosSettingInfo.setStationEdcaParams(qosSetting.getStationEdcaParams24());
			qosSettingInfo.setDeliveryEnable(qosSetting.getDeliveryEnable24());
			qosSettingInfo.setNoAcknowledgement(qosSetting.getNoAcknowledgement24());
			qosSettingInfo.setWmmEnable(qosSetting.getWmmEnable24());
		} else if (keyType.equals("5GHz")) {
			qosSettingInfo.setApEdcaParams(qosSetting.getApEdcaParams5());
			qosSettingInfo.setStationEdcaParams(qosSetting.getStationEdcaParams5());
			qosSettingInfo.setDeliveryEnable(qosSetting.getDeliveryEnable5());
			qosSettingInfo.setNoAcknowledgement(qosSetting.getNoAcknowledgement5());
			qosSettingInfo.setWmmEnable(qosSetting.getWmmEnable5());
		} else {
			return new OperationResponse(ResErrorCode.SUCCESS , null);
		}
		return new OperationResponse(ResErrorCode.SUCCESS, qosSettingInfo);
	}

	@Override
	public OperationResponse modifyQosSetting(ControlType type, JSONObject req) {
		JSONObject params = req.optJSONObject("params");
		if(params == null) {
			logger.warn("Invalid request, params is null.");
			return CommonResponses.INVALID_PARAMETER_RESPONSE;
		}

		QosSettingInfo qosSettingInfo = null;
		// Malformed params are caught as InvalidJsonException and answered with
		// INVALID_PARAMETER_RESPONSE.
		try {
			qosSettingInfo = JsonUtils.fromJson(params.toString(), QosSettingInfo.class);
		} catch (InvalidJsonException e) {
			logger.warn("Invalid request params.");
			return CommonResponses.INVALID_PARAMETER_RESPONSE;
		}

		// The EDCA lists are checked before keyType, so both must hold at least 16 values even
		// when WMM is being turned off.
		if (!isQosEdcaParamsValid(qosSettingInfo)) {
			return CommonResponses.INVALID_PARAMETER_RESPONSE;
		}

		String keyType = qosSettingInfo.getKeyType();
		Boolean wmmEnable = qosSettingInfo.getWmmEnable();
		if (keyType == null) {
			return new OperationResponse(ResErrorCode.INVALID_PARAMETERS);
		}
		QosSetting qosSetting = getQosSetting();		
		if (qosSetting == null){
			qosSetting = new QosSetting();
		}

		// radioId stays 0 for 2.4GHz and becomes 1 for 5GHz; it selects both the WMM check and the
		// record pushed by saveQosSetting.
		int radioId = 0;
		if (keyType.equals("2.4GHz")) {
			qosSetting.setWmmEnable24(wmmEnable);
			// Turning WMM off changes only the flag, and the band's EDCA, delivery and
			// acknowledgement values stay as stored.
			if(wmmEnable){
				qosSetting.setApEdcaParams24(qosSettingInfo.getApEdcaParams());
				qosSetting.setDeliveryEnable24(qosSettingInfo.getDeliveryEnable());
				qosSetting.setNoAcknowledgement24(qosSettingInfo.getNoAcknowledgement());
				qosSetting.setStationEdcaParams24(qosSettingInfo.getStationEdcaParams());
			}
		} else if (keyType.equals("5GHz")) {
			radioId = 1;
			qosSetting.setWmmEnable5(wmmEnable);
			if(wmmEnable){
				qosSetting.setApEdcaParams5(qosSettingInfo.getApEdcaParams());
				qosSetting.setDeliveryEnable5(qosSettingInfo.getDeliveryEnable());
				qosSetting.setNoAcknowledgement5(qosSettingInfo.getNoAcknowledgement());
				qosSetting.setStationEdcaParams5(qosSettingInfo.getStationEdcaParams());
			}
		} else {
			return new OperationResponse(ResErrorCode.INVALID_PARAMETERS);
		}
		// Before WMM is disabled, apService.qosCheck for the radio may refuse; its failing
		// response is returned with nothing saved.
		if (wmmEnable == false) {
			OperationResponse response = apService.qosCheck(radioId);
			if (!response.success()){
				return response;
			}
		}

		return saveQosSetting(qosSetting, radioId, true);
	}

	@Override
	public void initRoamingSetting() {
		String site = SiteHolder.getThreadSite();
		RoamingSetting roamingSetting = new RoamingSetting();
		roamingSetting.setKey("roaming");
		// A new site starts with fast roaming, dual-band 11k report and forced disassociation all
		// at 0, which roamingEnabledBySite reads as off.
		roamingSetting.setFastRoaming(0);
		roamingSetting.setDualBand11kReport(0);
		roamingSetting.setForceDisassociation(0);
		roamingSetting.setSite(site);
		roamingSettingRepository.save(roamingSetting);
		SiteHolder.needRefreshGlobalSetting(site);
	}

	@Override
	public RoamingSetting getRoamingSetting() {
		String site = SiteHolder.getThreadSite();
		return roamingSettingRepository.findByKeyAndSite("roaming", site);
	}

	@Override
	public List<RoamingSetting> getRoamingSettingList() {
		List<RoamingSetting> settings = roamingSettingRepository.findByKey("roaming");

		return settings;
	}

	@Override
	public OperationResponse modifyRoamingSetting(RoamingSetting roamingSetting) {
		if (null == roamingSetting) {
			return CommonResponses.INVALID_PARAMETER_RESPONSE;
		}

		String site = SiteHolder.getThreadSite();
		// Under the site lock the three values are copied onto the stored document and saved, then
		// pushed as an IssuedRoamingInfo built from the saved values.
		synchronized (LockRegistry.getSiteLock(site)) {
			if(!siteService.siteNameAlreadyExist(site)) {
				LockRegistry.removeSiteLock(site);
				return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
			}
			RoamingSetting oldSetting =  roamingSettingRepository.findByKeyAndSite("roaming", site);
			if(null == oldSetting) {
				logger.warn("Roaming setting on site {} is null", site);
				oldSetting = new RoamingSetting();
			}
			oldSetting.setFastRoaming(roamingSetting.getFastRoaming());
			oldSetting.setDualBand11kReport(roamingSetting.getDualBand11kReport());
			oldSetting.setForceDisassociation(roamingSetting.getForceDisassociation());
			roamingSettingRepository.save(oldSetting);

			IssuedRoamingInfo roaming = new IssuedRoamingInfo();
			roaming.setFastRoaming(oldSetting.getFastRoaming());
			roaming.setDualBand11kReport(oldSetting.getDualBand11kReport());
			roaming.setForceDisassociation(oldSetting.getForceDisassociation());
			recordService.refreshRecord("roaming", roaming);

			SiteHolder.needRefreshGlobalSetting(site);
			return CommonResponses.SUCCESS_RESPONSE;
		}
	}

	@Override
	public boolean roamingEnabledBySite(String site) {
		RoamingSetting roamingSetting = roamingSettingRepository.findByKeyAndSite("roaming", site);
		if(null == roamingSetting) {
			return false;
		}
		if(null == roamingSetting.getFastRoaming()) {
			return false;
		}
		// Only a stored fastRoaming of exactly 1 counts as enabled; a missing document or value
		// gives false.
		return roamingSetting.getFastRoaming().equals(1);
	}

	@Override
	public RoamingSetting getRoamingSetting(String site) {
		RoamingSetting setting = roamingSettingRepository.findByKeyAndSite("roaming", site);

		return setting;
	}

	@Override
	public OperationResponse getRestoreResult(ControlType type, JSONObject req) {
		return new OperationResponse(ResErrorCode.SUCCESS, RestoreManager.getRestoreResult());
	}

	@Override
	public OperationResponse getBackupResult(ControlType type, JSONObject req) {
		return new OperationResponse(ResErrorCode.SUCCESS, BackupManager.getBackupResult());
	}

	@Override
	public OperationResponse getRoamingSetting(ControlType type, JSONObject req) {
		return new OperationResponse(ResErrorCode.SUCCESS, getRoamingSetting());
	}

	@Override
	public OperationResponse modifyRoamingSetting(ControlType type, JSONObject req) {
		JSONObject params = req.optJSONObject("params");
		if(params == null) {
			logger.warn("Invalid request, params is null.");
			return CommonResponses.INVALID_PARAMETER_RESPONSE;
		}

		// All three keys must be present. Each is read with getBoolean, which throws JSONException
		// for a value that is neither a boolean nor the string true or false, and is stored as 1
		// or 0.
		if (!JsonUtils.containsKeys(params, new String[]{"fastRoaming", "dualBand11kReport", "forceDisassociation"})) {
			return CommonResponses.INVALID_PARAMETER_RESPONSE;
		}

		boolean fastRoaming = params.getBoolean("fastRoaming");
		boolean dualBand11kReport = params.getBoolean("dualBand11kReport");
		boolean forceDisassociation = params.getBoolean("forceDisassociation");

		RoamingSetting roamingSetting = new RoamingSetting();
		roamingSetting.setFastRoaming(fastRoaming ? 1 : 0);
		roamingSetting.setDualBand11kReport(dualBand11kReport ? 1 : 0);
		roamingSetting.setForceDisassociation(forceDisassociation ? 1 : 0);

		return modifyRoamingSetting(roamingSetting);
	}
	

	@Override
	public OperationResponse getMeshSetting(ControlType type, JSONObject req) {
		return new OperationResponse(ResErrorCode.SUCCESS, getMeshSetting());
	}

	@Override
	public OperationResponse saveMeshSetting(ControlType type, JSONObject req) {
		JSONObject params = req.optJSONObject("params");
		if(params == null) {
			logger.warn("Invalid request, params is null.");
			return CommonResponses.INVALID_PARAMETER_RESPONSE;
		}
		// Only meshEnable is required. When the optional keys are absent, gateway is empty and
		// fullSector is true, while autoFailoverEnable and defGatewayEnable keep the values of the
		// new MeshSetting.
		if (!JsonUtils.containsKey(params, "meshEnable")) {
			return CommonResponses.INVALID_PARAMETER_RESPONSE;
		}
		boolean meshEnable = params.getBoolean("meshEnable");
		MeshSetting inputMeshSetting = new MeshSetting();
		inputMeshSetting.setMeshEnable(meshEnable);
		if (JsonUtils.containsKey(params, "autoFailoverEnable")) {
			inputMeshSetting.setAutoFailoverEnable(params.getBoolean("autoFailoverEnable"));
		}
		if (JsonUtils.containsKey(params, "defGatewayEnable")) {
			inputMeshSetting.setDefGatewayEnable(params.getInt("defGatewayEnable"));
		}
		String gateway = "";
		if (JsonUtils.containsKey(params, "gateway")){
			gateway = params.getString("gateway");
		}
		inputMeshSetting.setGateway(gateway);
		Boolean fullSector = true;
		if (JsonUtils.containsKey(params, "fullSector")) {
			fullSector = params.getBoolean("fullSector");
		}
		inputMeshSetting.setFullSector(fullSector);

		return saveMeshSetting(inputMeshSetting, true);
	}

	/**
	 * Each list is read as four groups of four values, with i = 0, 4, 8, 12. In each group the
	 * first value must be 0..15 and the fourth 0..8192 and a multiple of 32; the middle two are
	 * not checked. For i = 4, index 4 = 7 and index 7 = 96 pass, but index 7 = 100 fails. A list
	 * shorter than 16 throws IndexOutOfBoundsException.
	 */
	private boolean isQosEdcaParamsValid(QosSettingInfo qosSettingInfo) {
		for (int i = 0; i < 16; i+=4) {
			List<Integer> apEdcaParams = qosSettingInfo.getApEdcaParams();
			List<Integer> stationEdcaParams = qosSettingInfo.getStationEdcaParams();

			if (apEdcaParams.get(i) < 0 || apEdcaParams.get(i) > 15
					|| apEdcaParams.get(i+3) < 0 || apEdcaParams.get(i+3) > 8192 || apEdcaParams.get(i+3)%32 != 0
					|| stationEdcaParams.get(i) < 0 || stationEdcaParams.get(i) > 15
					|| stationEdcaParams.get(i+3) < 0 || stationEdcaParams.get(i+3) > 8192 || stationEdcaParams.get(i+3)%32 != 0) {
				return false;
			}
		}

		return true;
	}

	@Override
	public OperationResponse getHistoryRetention(ControlType type, JSONObject req) {
		HistoryRetentionSetting setting = getHistoryRetentionSetting();
		JSONObject result = new JSONObject();
		result.put("historyRetention", setting.getRetention());

		return new OperationResponse(ResErrorCode.SUCCESS, result);
	}

	@Override
	public OperationResponse getLedStatus(ControlType type, JSONObject req) {
		GlobalEnable globalEnable = getGlobalEnbale();
		JSONObject result = new JSONObject();
		result.put("ledOn", globalEnable.getLedOn());
		return new OperationResponse(ResErrorCode.SUCCESS, result);
	}

	@Override
	public OperationResponse getSSHInfo(ControlType type, JSONObject req) {
		// A missing SSH document is created and saved with SSH off, port 22 and layer 3 access
		// off, and the site is marked, so the first read also writes.
		SshSetting sshSetting = getSshSetting();
		if (sshSetting == null) {
			String site = SiteHolder.getThreadSite();
			logger.error("SSH setting of site: [{}] does not exist, new SSH setting is created.", site);
			sshSetting = new SshSetting();
			sshSetting.setSshenable(false);
			sshSetting.setSshserverPort(22);
			sshSetting.setLayer3Access(false);
			sshSetting.setSite(site);
			sshSetting.setKey("ssh");
			sshSettingRepository.save(sshSetting);
			SiteHolder.needRefreshGlobalSetting(site);
		}

		JSONObject result = new JSONObject();
		result.put("sshServerPort", sshSetting.getSshserverPort());
		result.put("sshEnable", sshSetting.getSshenable());
		result.put("layer3Access", sshSetting.getLayer3Access());
		return new OperationResponse(ResErrorCode.SUCCESS, result);
	}

	@Override
	public OperationResponse getVlanInfo(ControlType type, JSONObject req) {
		// The management VLAN document must exist, because it is read without a null check.
		ManagementVlanSetting managementVlanSetting = getManagementVlanSetting();
		JSONObject result = new JSONObject();
		result.put("managementVlanEnable", managementVlanSetting.getManagementVlanEnable());
		result.put("managementVlanId", managementVlanSetting.getManagementVlanId());
		return new OperationResponse(ResErrorCode.SUCCESS, result);
	}

	@Override
	public OperationResponse setHistoryRetention(ControlType type, JSONObject req) {
		JSONObject params = req.optJSONObject("params");
		if (null == params) {
			logger.warn("Invalid request, params is null");
			return CommonResponses.INVALID_PARAMETER_RESPONSE;
		}

		// getInt throws JSONException when historyRetention is missing or not numeric.
		Integer retention = params.getInt("historyRetention");

		// Retention is not per site, so the global lock is used instead of a site lock, and the
		// document is saved only when the value changes.
		synchronized (LockRegistry.globalLock) {
			HistoryRetentionSetting setting = getHistoryRetentionSetting();
			if (!retention.equals(setting.getRetention())) {
				setting.setRetention(retention);
				saveHistoryRetentionSetting(setting);
			}
		}

		return CommonResponses.SUCCESS_RESPONSE;
	}

	@Override
	public OperationResponse setLedStatus(ControlType type, JSONObject req) {
		JSONObject params = req.optJSONObject("params");
		if (params == null) {
			logger.warn("Invalid request, params is null");
			return CommonResponses.INVALID_PARAMETER_RESPONSE;
		}

		// optBoolean gives false when ledOn is absent, so a request without it turns the LED off.
		Boolean ledOn = params.optBoolean("ledOn");
		if (ledOn == null) {
			return CommonResponses.INVALID_PARAMETER_RESPONSE;
		}

		String site = SiteHolder.getThreadSite();
		if (StringUtil.isEmpty(site)) {
			return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
		}
		synchronized (LockRegistry.getSiteLock(site)) {
			if (!siteService.siteNameAlreadyExist(site)) {
				LockRegistry.removeSiteLock(site);
				return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
			}
		
			GlobalEnable globalEnable = getGlobalEnbale();
			// Only a changed value is saved, and saveGlobalEnable with ledOn pushes the site LED
			// record.
			if (!ledOn.equals(globalEnable.getLedOn())) {
				globalEnable.setLedOn(ledOn);
				saveGlobalEnable(globalEnable, "ledOn");
			}
			
		}
		return CommonResponses.SUCCESS_RESPONSE;
	}

	@Override
	public OperationResponse setSSHInfo(ControlType type, JSONObject req) {
		JSONObject params = req.optJSONObject("params");
		if (params == null) {
			logger.warn("Invalid request, params is null");
			return CommonResponses.INVALID_PARAMETER_RESPONSE;
		}

		// Missing fields become port 0 and false through optInt and optBoolean, and are then saved
		// like values that were sent.
		Integer port = params.optInt("sshServerPort");
		Boolean sshEnable = params.optBoolean("sshEnable");
		Boolean layer3Access = params.optBoolean("layer3Access");

		String site = SiteHolder.getThreadSite();
		if (StringUtil.isEmpty(site)) {
			return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
		}
		
		synchronized (LockRegistry.getSiteLock(site)) {
			
			if (!siteService.siteNameAlreadyExist(site)) {
				LockRegistry.removeSiteLock(site);
				return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
			}
			
			SshSetting sshSetting = getSshSetting();
			// A new document gets no key or site here; saveSshSetting then fills in the key ssh
			// and the thread site.
			if (sshSetting == null) {
				logger.error("SSH setting of site: [{}] does not exist, new SSH setting is created.", site);
				sshSetting = new SshSetting();
			}
			
			// Saved and pushed only when at least one of the port, the enable flag or layer 3
			// access differs from the stored values.
			if (!port.equals(sshSetting.getSshserverPort())
					|| !sshEnable.equals(sshSetting.getSshenable())
					|| !layer3Access.equals(sshSetting.getLayer3Access())) {
				sshSetting.setSshenable(sshEnable);
				sshSetting.setSshserverPort(port);
				sshSetting.setLayer3Access(layer3Access);
				saveSshSetting(sshSetting, true);
			}
		}
		return CommonResponses.SUCCESS_RESPONSE;
	}

	@Override
	public OperationResponse setVlanInfo(ControlType type, JSONObject req) {
		JSONObject params = req.optJSONObject("params");
		if (params == null) {
			logger.warn("Invalid request, params is null");
			return CommonResponses.INVALID_PARAMETER_RESPONSE;
		}

		Boolean enable = params.optBoolean("managementVlanEnable");
		Integer vlanId = params.optInt("managementVlanId");

		// optBoolean and optInt never give null, so the request itself must hold both fields.
		if (params.has("managementVlanEnable")
				&& params.has("managementVlanId")) {
			String site = SiteHolder.getThreadSite();
			if (StringUtil.isEmpty(site)) {
				return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
			}
			
			synchronized (LockRegistry.getSiteLock(site)) {
				
				if (!siteService.siteNameAlreadyExist(site)) {
					LockRegistry.removeSiteLock(site);
					return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
				}
				// Unlike the SSH path, a missing management VLAN document is not created, and
				// ENTRY_NOT_FOUND is returned.
				ManagementVlanSetting managementVlanSetting = getManagementVlanSetting();
				if (managementVlanSetting == null) {
					return new OperationResponse(ResErrorCode.ENTRY_NOT_FOUND);
				}
				// Saved and pushed only when the enable flag or the VLAN id differs from the
				// stored values.
				if (!enable.equals(managementVlanSetting.getManagementVlanEnable())
						|| !vlanId.equals(managementVlanSetting.getManagementVlanId())) {
					managementVlanSetting.setManagementVlanEnable(enable);
					managementVlanSetting.setManagementVlanId(vlanId);
					saveManagementVlanSetting(managementVlanSetting, true);
				}
			}
			return CommonResponses.SUCCESS_RESPONSE;
		}

		return CommonResponses.INVALID_PARAMETER_RESPONSE;
	}
}
