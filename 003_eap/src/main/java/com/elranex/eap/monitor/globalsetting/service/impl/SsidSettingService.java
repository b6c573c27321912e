/*
 * Manages SSID entries stored in a repository and turns their changes into configuration records
 * for adopted access points. saveSsid checks the band, the entry limit, name clashes and WEP
 * uniqueness, and syncs the portal with the same-named SSID on the other band before it saves.
 * When asked, it then has messageObjectBuilder build SSID, scheduler, MAC filter and rate-limit
 * configs, which recordService stores. Rate limits are written per AP under a per-MAC lock by
 * merging them into that AP's pending or backup record. Many lookups are scoped by the thread's
 * site from SiteHolder, so that site must be set before these methods are called.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

import com.elranex.eap.concurrent.mongo.MongodbWriteLockHolder;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.bean.SsidOverride;
import com.elranex.eap.domain.eapsetting.MacFilterAssocConfig;
import com.elranex.eap.domain.eapsetting.SchedulerAssocConfig;
import com.elranex.eap.domain.eapsetting.SsidC;
import com.elranex.eap.domain.eapsetting.SsidConfig;
import com.elranex.eap.domain.eapsetting.SsidRateLimit;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.globalsetting.WlanGroup;
import com.elranex.eap.domain.globalsetting.bean.RateLimit;
import com.elranex.eap.domain.message.body.EapConfigBody;
import com.elranex.eap.domain.record.SettingRecord;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.monitor.globalsetting.repo.MongoSequenceRepository;
import com.elranex.eap.monitor.globalsetting.repo.SsidRepository;
import com.elranex.eap.monitor.globalsetting.repo.SsidRepositoryCustom;
import com.elranex.eap.monitor.globalsetting.service.MessageObjectBuilderI;
import com.elranex.eap.monitor.globalsetting.service.SsidSettingServiceI;
import com.elranex.eap.monitor.globalsetting.service.WlanGroupServiceI;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.portal.service.GuestServiceI;
import com.elranex.eap.monitor.record.service.RecordServiceI;
import com.elranex.eap.service.impl.AbstractFilterService;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.JsonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Registered as the Spring bean "ssidSettingService". Its getList and count overloads pass paging,
 * sorting and filtering straight to the repository.
 */
@Component("ssidSettingService")
public class SsidSettingService extends AbstractFilterService<Ssid> implements SsidSettingServiceI {

	/**
	 * Also cast to SsidRepositoryCustom for findAll, so the injected bean must implement both
	 * interfaces.
	 */
	@Autowired 
	private SsidRepository ssidRepository;
	
	/**
	 * Supplies the idInt of each new SSID from the sequence named "Ssid".
	 */
	@Autowired
	private MongoSequenceRepository mongoSequenceRepository;
	
	@Autowired
	private MessageObjectBuilderI messageObjectBuilder;
	
	@Autowired
	private ApServiceI apService;
	
	@Autowired
	private RecordServiceI recordService;
	
	@Autowired
	private GuestServiceI guestService;
	
	@Autowired
	private WlanGroupServiceI wlanGroupService;
	
	/**
	 * Injected as the concrete class and used only by checkApRadioMode, to ask whether QoS WMM is
	 * disabled on a radio.
	 */
	@Autowired
	private GlobalSettingService globalSettingService;
	
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	
	@Override
	public List<Ssid> getSsid2gList(){
		// "2.4GHz" and "5GHz" are the only band strings saveSsid accepts; they map to radioId 0
		// and 1.
		return CollectionUtil.toList(ssidRepository.findByBandAndSite(
				"2.4GHz", SiteHolder.getThreadSite()));
	}

	@Override
	public List<Ssid> getSsid5gList() {
		return CollectionUtil.toList(ssidRepository.findByBandAndSite(
				"5GHz", SiteHolder.getThreadSite()));
	}

	@Override
	public List<Ssid> getAll(){
		// Not filtered by site, so this returns every stored SSID.
		return CollectionUtil.toList(((SsidRepositoryCustom) ssidRepository).findAll());
	}
	
	/**
	 * ssidOper selects which records are refreshed: 0 all three, 1 the SSID only, 2 the MAC filter
	 * association, 3 the scheduler association. On edit, a non-null overrideName forces a
	 * basic-info refresh and is sent as the old SSID name. Returns PARAM_ERROR_OR for a null entry
	 * or an unknown band, a failure result for limit, name or WEP conflicts, and SUCCESS_OR
	 * otherwise.
	 */
	@Override
	public OperationResult saveSsid(Ssid ssid, int ssidOper, boolean sendMessage, String overrideName) {
		boolean needRefreshRateLimit = false;
		// Uses the 0 to 3 scale of isBasicInfoChanged; SSID or association records are queued only
		// when this is above 0.
		int refreshBasicInfo = 0;
		String oldSsidName = "";
		if (ssid == null){
			return ConstVar.PARAM_ERROR_OR;
		}
		String site = SiteHolder.getThreadSite();
		SiteHolder.needRefreshGlobalSetting(site);
		// 3 marks an edit; an add changes it to 1, and delSsid uses 2. The value goes to both
		// createSsidConfig and refreshApSsid.
		Integer operType = 3;
		Integer radioId = 0;
		if (ssid.getBand().equals("2.4GHz")) {
			radioId = 0;
		} else if (ssid.getBand().equals("5GHz")) {
			radioId = 1;
		} else {
			return ConstVar.PARAM_ERROR_OR;
		}
		ssid.setRadioId(radioId);
		Ssid tmp = null;
		if (ssid.getId() == null) {
			//add a new entry
			if (ssidRepository.countBySiteAndRadioIdAndWlanId(site, radioId, ssid.getWlanId()) >= ConstVar.MAX_SSID_NUM) {
				return new OperationResult(false, "You have reached the maximum number of SSIDs.");
			}
			tmp = ssidRepository.findByBandAndNameAndSiteAndWlanId(radioId == 0 ? "2.4GHz" : "5GHz", ssid.getName(), site, ssid.getWlanId());
			if (tmp != null) {
				return new OperationResult(false, String.format("SSID with name %s is already existed.", ssid.getName()));
			}
			operType = 1;
			// The id stays null for a new entry; only idInt is assigned here.
			ssid.setIdInt(mongoSequenceRepository.getSequenceStartNumber("Ssid"));
			// A new entry always needs both its rate limit and its basic info pushed.
			needRefreshRateLimit = true;
			refreshBasicInfo = 2;
		} else {
			// Keeping its own name is allowed, but renaming onto a name used by another SSID of
			// the same band, site and wlan is refused.
			tmp = ssidRepository.findByBandAndNameAndSiteAndWlanId(radioId == 0 ? "2.4GHz" : "5GHz", ssid.getName(), site, ssid.getWlanId());
			if (tmp != null && !ssid.getId().equals(tmp.getId())) {
				return new OperationResult(false, String.format("SSID with name %s is already existed, can not rename.", ssid.getName()));
			}
			//edit
			tmp = ssidRepository.findOne(ssid.getId());
			// The stored entry is the baseline for change detection. Its id and idInt are copied
			// so that an edit never changes the sequence number.
			if (tmp == null) {
				return new OperationResult(false, "SSID to edit is not existed.");
			}
			ssid.setId(tmp.getId());
			ssid.setIdInt(tmp.getIdInt());
			if (overrideName != null) {
				refreshBasicInfo = 2;
				oldSsidName = overrideName;
			} else {
				refreshBasicInfo = isBasicInfoChanged(tmp, ssid, ssidOper);
				oldSsidName = tmp.getName();
			}
			logger.debug("SSID RefreshBasicInfo:" + refreshBasicInfo);
			// Compares only the enable flag and the down and up limits; a missing limit on either
			// side also counts as a change.
			if (isRateLimitChanged(tmp.getRateLimit(), ssid.getRateLimit())) {
				needRefreshRateLimit = true;
			}
		}
		//only one SSID per radio may use WEP security
		if (ssid.getSecurityMode() == 1) {
			// For a new entry the id is still null, so any existing WEP SSID on this radio, site
			// and wlan blocks the save.
			Ssid wepTmp = ssidRepository.findByRadioIdAndSecurityModeAndSiteAndWlanId(radioId, 1, site, ssid.getWlanId());
			if (wepTmp != null && !wepTmp.getId().equals(ssid.getId())) {
				return new OperationResult(false, "Only one WEP security mode accepted.");
			} 
		}
		//guest portal info need to sync between 2g and 5g
		Ssid mateSsid = getMateSsid(ssid);
		// When the mate's portalId differs, this entry adopts it and the guests of this SSID name,
		// wlan and radio are removed.
		if (mateSsid != null && !Objects.equals(ssid.getPortalId(), mateSsid.getPortalId())) {
			ssid.setPortalId(mateSsid.getPortalId());
			guestService.delAllGuestBySsid(ssid.getName(), ssid.getWlanId(), radioId);
		}
		ssid.setSite(site);
		// The entry is saved and the AP SSID state refreshed even when sendMessage is false; only
		// the record generation below depends on that flag.
		ssidRepository.save(ssid);
		apService.refreshApSsid(ssid, operType);
		if (sendMessage) {
			if (refreshBasicInfo > 0) {
				List<String> ids = Collections.singletonList(ssid.getId());
				SsidConfig config = null;
				SchedulerAssocConfig schConfig = null;
				MacFilterAssocConfig macConfig = null;
				// Adopted APs of this site and wlan are the targets of the SSID and association
				// records.
				List<Ap> adoptAps = apService.getSiteAndWlanAdoptedAps(SiteHolder.getThreadSite(), ssid.getWlanId());
				switch (ssidOper){
					case 0: //refresh ssid basic info and scheduler/MAC filter assoc info
						// The first SSID in the built config carries oldSsidName, either the
						// stored name or the override name.
						config = messageObjectBuilder.createSsidConfig(operType, radioId, ids);
						((SsidC) config.getSsid().get(0)).setOldSsidName(oldSsidName);
						schConfig = messageObjectBuilder.createSchedulerAssocConfig(ids);
						macConfig = messageObjectBuilder.createMacFilterAssocConfig(ids);
						// In this case the scheduler and MAC filter records are refreshed without
						// the adopted AP list, unlike cases 2 and 3.
						recordService.refreshRecord("schedulerAssoc", schConfig);
						recordService.refreshRecord("macFilterAssoc", macConfig);
						if (radioId == 0) {
							recordService.refreshRecord("ssid_2G", config, adoptAps);
						} else {
							recordService.refreshRecord("ssid_5G", config, adoptAps);
						}
						// A value of 3 means the name changed; guests are then removed for the
						// current name, wlan and radio.
						if (refreshBasicInfo == 3) {
							guestService.delAllGuestBySsid(ssid.getName(), ssid.getWlanId(), radioId);
						}
						break;
					case 1: //only refresh ssid basic info
						config = messageObjectBuilder.createSsidConfig(operType, radioId, ids);
						((SsidC) config.getSsid().get(0)).setOldSsidName(oldSsidName);
						if (radioId == 0) {
							recordService.refreshRecord("ssid_2G", config, adoptAps);
						} else {
							recordService.refreshRecord("ssid_5G", config, adoptAps);
						}
						if (refreshBasicInfo == 3) {
							guestService.delAllGuestBySsid(ssid.getName(), ssid.getWlanId(), radioId);
						}
						break;
					case 2: //only refresh MAC filter assoc info
						macConfig = messageObjectBuilder.createMacFilterAssocConfig(ids);
						recordService.refreshRecord("macFilterAssoc", macConfig, adoptAps);
						break;
					case 3: //only refresh Schedule assoc info
						schConfig = messageObjectBuilder.createSchedulerAssocConfig(ids);
						recordService.refreshRecord("schedulerAssoc", schConfig, adoptAps);
						break;
					// This is reached after the save above, and returning here skips the
					// rate-limit refresh.
					default:
						return new OperationResult(false, "Unknown Operation Type.");
				}
			} else {
				logger.debug("no need to refresh ssid record.");
			}
			if (needRefreshRateLimit) {
				// The limit is keyed by idInt and pushed to every adopted AP of the wlan through
				// refreshRateLimitRecordByAp.
				SsidRateLimit ssidRateLimit = messageObjectBuilder.createSsidRateLimit(
						ssid.getIdInt(), ssid.getRateLimit(), ssid.getName(), ssid.getRadioId());
				refreshRateLimitRecord(ssidRateLimit, radioId, SiteHolder.getThreadSite(), ssid.getWlanId());
			} else {
				logger.debug("no need to refresh rate limit record.");
			}
		}
		return ConstVar.SUCCESS_OR;
	}

	private Ssid getMateSsid(Ssid ssid) {
		// Matches on the opposite band, the name and the thread site only; wlanId is not part of
		// the match.
		Ssid mateSsid = ssidRepository.findByBandAndNameAndSite(ssid.getBand().equals("2.4GHz") ? "5GHz" : "2.4GHz", ssid.getName(), SiteHolder.getThreadSite());
		return mateSsid;
	}

	public List<Ssid> getList(QueryPage queryPage) {
		// Each getList overload passes null for the parts it does not take and turns an empty
		// result into null, so callers must handle null rather than an empty list.
		List<Ssid> ssidList = ssidRepository.getByFilters(queryPage,null,null,null);
		if (ssidList != null && ! ssidList.isEmpty()){
			return ssidList;
		} else {
			return null;
		}
	}

	public List<Ssid> getList(QueryPage queryPage, QuerySort querySort) {
		List<Ssid> ssidList = ssidRepository.getByFilters(queryPage,querySort,null,null);
		if (ssidList != null && ! ssidList.isEmpty()){
			return ssidList;
		} else {
			return null;
		}
	}

	public List<Ssid> getList(QueryPage queryPage,
			List<QueryFilter> filters, List<QueryFilter> searcFilters) {
		List<Ssid> ssidList = ssidRepository.getByFilters(queryPage,null,filters,searcFilters);
		if (ssidList != null && ! ssidList.isEmpty()){
			return ssidList;
		} else {
			return null;
		}
	}

	public List<Ssid> getList(QueryPage queryPage, QuerySort querySort,
			List<QueryFilter> filters, List<QueryFilter> searchFilters) {
		List<Ssid> ssidList = ssidRepository.getByFilters(queryPage,querySort,filters,searchFilters);
		if (ssidList != null && ! ssidList.isEmpty()){
			return ssidList;
		} else {
			return null;
		}
	}

	public long count(List<QueryFilter> filters,
			List<QueryFilter> searchFilters) {
		// Counts by loading every matching entry without paging and taking the list size.
		return ssidRepository.getByFilters(null,null,filters,searchFilters).size();
	}

	@Override
	public OperationResult delSsid(String id, boolean sendMessage) {
		if (id == null){
			return ConstVar.PARAM_ERROR_OR;
		}
		messageObjectBuilder.setNeedRefresh();
		List<String> ids = new ArrayList<String>();
		Integer operType = 2;
		Integer radioId = 0;
		Ssid ssid = ssidRepository.findOne(id);
		if (ssid == null) {
			return new OperationResult(false, "SSID entry to be deleted is not existed.");
		}
		if (ssid.getBand().equals("5GHz")) {
			radioId = 1;
		}
		ids.add(id);
		List<Ap> adoptAps = apService.getSiteAndWlanAdoptedAps(SiteHolder.getThreadSite(), ssid.getWlanId());
		SsidConfig config = messageObjectBuilder.createSsidConfig(operType, radioId, ids);
		ssidRepository.delete(id);
		if (sendMessage) {
			if (radioId == 0){
				recordService.refreshRecord("ssid_2G", config, adoptAps);
			} else {
				recordService.refreshRecord("ssid_5G", config, adoptAps);
			}
		}
		apService.refreshApSsid(ssid, operType);
		return ConstVar.SUCCESS_OR;
	}
	
	@Override
	public Ssid getSsid(String id){
		return ssidRepository.findOne(id);
	}

	@Override
	public boolean deleteAll(boolean sendMessage) {
		// Reads back once after the bulk delete and deletes any leftovers a second time. It then
		// clears all SSID overrides on APs and always returns true.
		ssidRepository.deleteAll();
		List<Ssid> oldList = CollectionUtil.toList(((SsidRepositoryCustom) ssidRepository).findAll());
		logger.debug("after restore delete all : " + oldList);
		if (! CollectionUtils.isEmpty(oldList)) {
			logger.info("failed to delete some ssid entries, delete again");
			ssidRepository.delete(oldList);
		}
		apService.deleteAllSsidOverrides();
		return true;
	}
	
	@Override
	public Ssid getSsid(Integer idInt) {
		return ssidRepository.findByIdInt(idInt);
	}

	@Override
	public Ssid getSsidByName(String name, String wlanId, Integer radioId) {
		// Any radioId other than 0 maps to the 5GHz band.
		return ssidRepository.findByBandAndNameAndSiteAndWlanId(radioId == 0 ? "2.4GHz" : "5GHz", name, SiteHolder.getThreadSite(), wlanId);
	}

	@Override
	public boolean isTkipConfigured(int radioId, String wlanId) {
		List<Ssid> ssidList = getSsidsByRadioIdAndWlanId(radioId, wlanId);
		if (CollectionUtils.isEmpty(ssidList)) {
			return false;
		}
		for (Ssid ssid: ssidList) {
			// True when any SSID on the radio and wlan has securityMode 3 with encryptionPsk 2, or
			// securityMode 2 with encryptionEnt 2.
			if (ssid.getSecurityMode() == 3 && ssid.getEncryptionPsk() == 2 
					|| ssid.getSecurityMode() == 2 && ssid.getEncryptionEnt() == 2) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isWepConfigured(int radioId, String wlanId) {
		List<Ssid> ssidList = getSsidsByRadioIdAndWlanId(radioId, wlanId);
		if (CollectionUtils.isEmpty(ssidList)) {
			return false;
		}
		for (Ssid ssid: ssidList) {
			// securityMode 1 is the same value that saveSsid limits to one SSID per radio, site
			// and wlan.
			if (ssid.getSecurityMode() == 1) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void deleteBySite() {
		// Each entry is deleted with sendMessage false, so no SSID records are queued, but
		// refreshApSsid still runs for each one.
		List<Ssid> siteSsids = ssidRepository.findBySiteOrderByIdAsc(SiteHolder.getThreadSite());
		if (! CollectionUtils.isEmpty(siteSsids)) {
			for (Ssid ssid: siteSsids) {
				delSsid(ssid.getId(), false);
			}
		}
	}

	@Override
	public void deleteBySiteAndWlan(String wlanId) {
		// A null wlanId returns at once. Entries are then found by wlanId alone, without the
		// thread site.
		if( null == wlanId ) {
			return;
		}
		List<Ssid> siteSsids = ssidRepository.findByWlanId(wlanId);
		if (! CollectionUtils.isEmpty(siteSsids)) {
			for (Ssid ssid: siteSsids) {
				delSsid(ssid.getId(), false);
			}
		}
	}

	@Override
	public List<Ssid> getDefSsidsByRadioId(Integer radioId) {
		WlanGroup wg = null;
		// radioId 0 uses the default wlan group of radio 0 and any other value uses radio 1. The
		// result is null when no such group exists.
		if (radioId == 0) {
			wg = wlanGroupService.getDefWlanByRadioId(0);
		} else {
			wg = wlanGroupService.getDefWlanByRadioId(1);
		}
		if (wg != null) {
			return ssidRepository.findByWlanId(wg.getWlanId());
		} else {
			return null;
		}
	}

	@Override
	public List<Ssid> getSsidsByRadioIdAndWlanId(Integer radioId, String wlanId) {
		// Returns null when either argument is null; isTkipConfigured and isWepConfigured treat
		// that like an empty list.
		if (radioId != null && wlanId != null) {
			return ssidRepository.findByRadioIdAndWlanId(radioId, wlanId);
		} else {
			return null;
		}
	}
	
	@Override
	public List<Ssid> getAllBySite(String site){
		return ssidRepository.findBySiteOrderByIdAsc(site);
	}
	
	private boolean isRateLimitChanged(RateLimit dbLimit, RateLimit editLimit) {
		// Because a missing limit on either side counts as a change, an entry without a stored
		// limit always triggers a rate-limit push.
		if (dbLimit == null || editLimit == null) {
			return true;
		}
		if (dbLimit.isEnable() != editLimit.isEnable()) {
			return true;
		}
		if (dbLimit.getDownLimit() != editLimit.getDownLimit()) {
			return true;
		}
		if (dbLimit.getUpLimit() != editLimit.getUpLimit()) {
			return true;
		}
		return false;
	}
	
	//0: no change
	//1: scheduler/MAC filter association changed
	//2: basic info changed
	//3: name changed, associated guests are cleared
	private Integer isBasicInfoChanged(Ssid dbSsid, Ssid entry, int ssidOper) {
		// A null stored entry returns 3. The checks run in the order of the codes above, so a
		// later match overwrites an earlier one and the highest code reached wins. Example: an
		// edit with ssidOper 1 that only moves vlanId from 10 to 20 stays 0 through the
		// access-control and association checks and skips the binding check. It becomes 2 at the
		// vlan test and returns 2; a rename as well would make it 3.
		if (dbSsid == null) {
			return 3;
		}
		int changeType = 0;
		if (!entry.getAccessControlRuleName().equals(dbSsid.getAccessControlRuleName())) {
			changeType = 1;
		}
		if (entry.getSchedulerId() != null && !entry.getSchedulerId().equals(dbSsid.getSchedulerId())
				|| entry.getSchedulerAction() != null && ! entry.getSchedulerAction().equals(dbSsid.getSchedulerAction())
				|| entry.getMacFilterId() != null && ! entry.getMacFilterId().equals(dbSsid.getMacFilterId())
				|| entry.getFilteringAction() != null && ! entry.getFilteringAction().equals(dbSsid.getFilteringAction())) {
			changeType = 1; 
		}
		// For any ssidOper other than 1, a missing scheduler id or MAC filter id forces at least
		// 1.
		if (ssidOper != 1) {
			//scheduler or MAC filter not bound
			if (entry.getSchedulerId() == null || entry.getMacFilterId() == null) {
				changeType = 1;
			}
		}
		if (!entry.getBroadcast().equals(dbSsid.getBroadcast())
				|| !entry.getIsolation().equals(dbSsid.getIsolation())
				|| entry.getVlanId().intValue() != dbSsid.getVlanId().intValue() 
				|| entry.getSecurityMode().intValue() != dbSsid.getSecurityMode().intValue()) {
			changeType = 2;
		}
		// Only the fields of the entry's own securityMode are compared: 1 the WEP fields, 2 the
		// enterprise and RADIUS fields, 3 the PSK fields. Other modes add nothing here.
		switch (entry.getSecurityMode()) {
		case 1:
			if (entry.getWepMode().intValue() != dbSsid.getWepMode().intValue()
				|| entry.getWepKeyIndex().intValue() != dbSsid.getWepKeyIndex().intValue()) {
				changeType = 2;
			}
			// Only the key slot selected by wepKeyIndex, 1 to 4, is compared; the other slots can
			// differ without effect.
			switch (entry.getWepKeyIndex()) {
			case 1:
				if (entry.getWepKeyFormat1().intValue() != dbSsid.getWepKeyFormat1().intValue() 
				|| entry.getWepKeyType1().intValue() != dbSsid.getWepKeyType1().intValue()
				|| !entry.getWepKeyValue1().equals(dbSsid.getWepKeyValue1())) {
					changeType = 2;
				}
				break;
			case 2:
				if (entry.getWepKeyFormat2().intValue() != dbSsid.getWepKeyFormat2().intValue() 
				|| entry.getWepKeyType2().intValue() != dbSsid.getWepKeyType2().intValue()
				|| !entry.getWepKeyValue2().equals(dbSsid.getWepKeyValue2())) {
					changeType = 2;
				}
				break;
			case 3:
				if (entry.getWepKeyFormat3().intValue() != dbSsid.getWepKeyFormat3().intValue() 
				|| entry.getWepKeyType3().intValue() != dbSsid.getWepKeyType3().intValue()
				|| !entry.getWepKeyValue3().equals(dbSsid.getWepKeyValue3())) {
					changeType = 2;
				}
				break;
			case 4:
				if (entry.getWepKeyFormat4().intValue() != dbSsid.getWepKeyFormat4().intValue() 
				|| entry.getWepKeyType4().intValue() != dbSsid.getWepKeyType4().intValue()
				|| !entry.getWepKeyValue4().equals(dbSsid.getWepKeyValue4())) {
					changeType = 2;
				}
				break;
			}
			break;
		case 2:
			if (entry.getVersionEnt().intValue() != dbSsid.getVersionEnt().intValue() 
					|| entry.getEncryptionEnt().intValue() != dbSsid.getEncryptionEnt().intValue()
					|| !entry.getRadiusPasswordEnt().equals(dbSsid.getRadiusPasswordEnt())
					|| entry.getRadiusPort().intValue() != dbSsid.getRadiusPort().intValue()
					|| !entry.getRadiusServerIp().equals(dbSsid.getRadiusServerIp())
					|| entry.getUpdatePeriodEnt().intValue() != dbSsid.getUpdatePeriodEnt().intValue()) {
				changeType = 2;
			}
			break;
		case 3:
			if (entry.getVersionPsk().intValue() != dbSsid.getVersionPsk().intValue() 
					|| entry.getEncryptionPsk().intValue() != dbSsid.getEncryptionPsk().intValue()
					|| !entry.getWirelessPasswordPsk().equals(dbSsid.getWirelessPasswordPsk())
					|| entry.getUpdatePeriodPsk().intValue() != dbSsid.getUpdatePeriodPsk().intValue()) {
				changeType = 2;
			}
			break;
		}
		if (! entry.getName().equals(dbSsid.getName())) {
			//only for edit
			changeType = 3;
		}
		return changeType;
	}
	
	@Override
	public void refreshRateLimitRecordByAp(Ap ap, SsidRateLimit srl, int radioId) {
		String apMac = ap.getMac();
		if (radioId == 1 && !(ConstVar.support5g(ap.getDeviceMisc(), ap.getModel()))) { 
			return;
		}
		SsidRateLimit overrideSrl = refreshRateLimitWithOverride(srl, radioId, ap);
		// Holding the per-MAC lock around the record read and write keeps it from interleaving
		// with other holders of the same lock on this AP.
		Object lock = MongodbWriteLockHolder.getLock(apMac);
		synchronized(lock){
			SettingRecord oldSr = recordService.getRecord(apMac, SettingRecord.SettingStatus.PENDING);
			if (oldSr == null) {
				oldSr = recordService.getRecord(apMac, SettingRecord.SettingStatus.BACKUP);
			}
			EapConfigBody ecb = new EapConfigBody();
			if (oldSr == null) {
				if (radioId == 0) {
					ecb.setLimits2G(Collections.singletonList(overrideSrl));
				} else {
					ecb.setLimits5G(Collections.singletonList(overrideSrl));
				}
				SettingRecord sr = new SettingRecord(apMac, JsonUtils.toJson(ecb), SettingRecord.SettingStatus.PENDING);
				recordService.refreshRecord(sr);
			} else {
				// The stored record's other settings are kept; only the limits list of the given
				// radio is replaced or merged.
				ecb = JsonUtils.fromJson(oldSr.getContent(), EapConfigBody.class);
				if (ecb == null) {
					ecb = new EapConfigBody();
					if (radioId == 0) {
						// When the stored content cannot be parsed, a new pending record is built.
						ecb.setLimits2G(Collections.singletonList(overrideSrl));
					} else {
						ecb.setLimits5G(Collections.singletonList(overrideSrl));
					}
					SettingRecord sr = new SettingRecord(apMac, JsonUtils.toJson(ecb), SettingRecord.SettingStatus.PENDING);
					recordService.refreshRecord(sr);
				} else {
					List<SsidRateLimit> limits = null;
					if (radioId == 0) {
						limits = ecb.getLimits2G();
					} else {
						limits = ecb.getLimits5G();
					}
					// A missing or empty list gets just this limit; otherwise the limit with the
					// same id is updated or a new one is appended.
					if (CollectionUtils.isEmpty(limits)) {
						if (radioId == 0) {
							ecb.setLimits2G(Collections.singletonList(overrideSrl));
						} else {
							ecb.setLimits5G(Collections.singletonList(overrideSrl));
						}
						oldSr.setContent(JsonUtils.toJson(ecb));
						recordService.refreshRecord(oldSr);
					} else {
						List<SsidRateLimit> mergeList = mergeRateLimits(limits, overrideSrl);
						if (radioId == 0) {
							ecb.setLimits2G(mergeList);
						} else {
							ecb.setLimits5G(mergeList);
						}
						oldSr.setContent(JsonUtils.toJson(ecb));
						recordService.refreshRecord(oldSr);
					}
				}
			}
		}
	}
	
	@Override
	public List<String> getSsidNameByPortalIdWithNull(String portalId) {
		return ssidRepository.findSsidNameByPortalIdWithNull(portalId);
	}

	private void refreshRateLimitRecord(SsidRateLimit srl, int radioId, String site, String wlanId) {
		// With no adopted APs for the site and wlan, nothing is written.
		List<Ap> adoptAps = apService.getSiteAndWlanAdoptedAps(site, wlanId);
		if (! CollectionUtils.isEmpty(adoptAps)) {
			for (Ap ap: adoptAps) {
				refreshRateLimitRecordByAp(ap, srl, radioId);
			}
		}
	}

	private List<SsidRateLimit> mergeRateLimits(
			List<SsidRateLimit> oldList, SsidRateLimit srl) {
		boolean isHandle = false;
		List<SsidRateLimit> tmpList = new ArrayList<SsidRateLimit>(oldList);
		for (int i = 0; i < tmpList.size(); ++i) {
			SsidRateLimit oldSrl = tmpList.get(i);
			if (oldSrl.getId().intValue() == srl.getId().intValue()) {
				isHandle = true;
				oldSrl.setEnable(srl.getEnable());
				oldSrl.setDownLimit(srl.getDownLimit());
				oldSrl.setUpLimit(srl.getUpLimit());
				oldSrl.setSsidName(srl.getSsidName());
				oldSrl.setRadioId(srl.getRadioId());
				break;
			} 
		}
		if (! isHandle) {
			tmpList.add(srl);
		}
		return tmpList;
	}
	
	private SsidRateLimit refreshRateLimitWithOverride(SsidRateLimit oldSrl, int radioId,
			Ap ap) {
		SsidRateLimit overrideSrl = new SsidRateLimit();
		overrideSrl.setDownLimit(oldSrl.getDownLimit());
		overrideSrl.setUpLimit(oldSrl.getUpLimit());
		overrideSrl.setEnable(oldSrl.getEnable());
		int ssidIndex = oldSrl.getId();
		overrideSrl.setId(ssidIndex);
		overrideSrl.setRadioId(oldSrl.getRadioId());
		overrideSrl.setSsidName(oldSrl.getSsidName());
		List<SsidOverride> soList = radioId == 0 ? ap.getSsidOverrides() : ap.getSsidOverrides5g();
		if (! CollectionUtils.isEmpty(soList)) {
			//use the first enabled override for this SSID index
			for (SsidOverride so: soList){
				if (so.getIndex() == ssidIndex && so.isEnable()){
					logger.debug("refresh rate limit with override info.");
					overrideSrl.setSsidName(so.getSsid());
					break;
				}
			}
		}
		return overrideSrl;
	}

	@Override
	public OperationResult checkApRadioMode(int radioMode, int radioId,
			String wlanId) {
		if (radioMode == 2) {
			if (isTkipConfigured(radioId, wlanId)) {
				return new OperationResult(false, "SSIDs TKIP encryption can't be in 11n only wireless mode.");
			}
			if (isWepConfigured(radioId, wlanId)) {
				return new OperationResult(false, "SSIDs WEP security can't be in 11n only wireless mode.");
			}
			if (globalSettingService.isQoSWmmDisabled(radioId)) {
				return new OperationResult(false, "QoS WMM disable can't be in 11n only wireless mode.");
			}
		}
		if (radioMode == 8) {
			if (globalSettingService.isQoSWmmDisabled(radioId)) {
				return new OperationResult(false, "QoS WMM disable can't be in 11ac only wireless mode.");
			}
			if (isTkipConfigured(radioId, wlanId)) {
				return new OperationResult(false, "SSIDs TKIP encryption can't be in 11ac only wireless mode.");
			}
			if (isWepConfigured(radioId, wlanId)) {
				return new OperationResult(false, "SSIDs WEP security can't be in 11ac only wireless mode.");
			}
		}
		if (radioMode == 9) {
			if (globalSettingService.isQoSWmmDisabled(radioId)) {
				return new OperationResult(false, "QoS WMM disable can't be in 11n/ac mixed wireless mode.");
			}
			if (isTkipConfigured(radioId, wlanId)) {
				return new OperationResult(false, "SSIDs TKIP encryption can't be in 11n/ac mixed wireless mode.");
			}
			if (isWepConfigured(radioId, wlanId)) {
				return new OperationResult(false, "SSIDs WEP security can't be in 11n/ac mixed wireless mode.");
			}
		}
		return ConstVar.SUCCESS_OR;
	}

	@Override
	public List<Ssid> getSsidListByPortalId(String portalId) {
		// A direct repository lookup by portalId; unlike getList, an empty result is not turned
		// into null here.
		return ssidRepository.findByPortalId(portalId);
	}
}
