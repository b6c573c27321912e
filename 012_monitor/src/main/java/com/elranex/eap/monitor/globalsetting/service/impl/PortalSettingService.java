package com.elranex.eap.monitor.globalsetting.service.impl;

import com.elranex.eap.domain.eapsetting.SsidC;
import com.elranex.eap.domain.eapsetting.SsidConfig;
import com.elranex.eap.domain.globalsetting.FreeAuthenticationPolicy;
import com.elranex.eap.domain.globalsetting.PortalSetting;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.portal.PortalWebUIPicture;
import com.elranex.eap.monitor.globalsetting.repo.PortalSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.SsidRepository;
import com.elranex.eap.monitor.globalsetting.service.FreeAuthPolicyService;
import com.elranex.eap.monitor.globalsetting.service.EapConfigFactory;
import com.elranex.eap.monitor.globalsetting.service.PortalSettingService2;
import com.elranex.eap.monitor.portal.repo.PortalWebUIPictureRepository;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.repo.site.SiteRepository;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.monitor.globalsetting.service.FacebookAuthService;
import com.elranex.eap.monitor.monitor.service.ApService2;
import com.elranex.eap.monitor.portal.service.GuestService;
import com.elranex.eap.monitor.record.service.RecordService;
import com.elranex.eap.util.validation.BeanValidator;
import com.elranex.eap.util.validation.IpValidator;
import com.elranex.eap.builder.SettingObjectCoverter;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.common.lock.LockRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.validation.Validator;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("portalSettingService")
public class PortalSettingService implements PortalSettingService2 {
	private static final Logger LOGGER = LoggerFactory.getLogger(PortalSettingService.class);

	@Autowired
	private PortalSettingRepository portalSettingRepository;
	@Autowired
	private SsidRepository ssidRepository;
	@Autowired
	private EapConfigFactory eapConfigFactory;
	@Autowired
	private ApService2 apService;
	@Autowired
	private GuestService guestService;
	@Autowired
	private RecordService recordService;
	@Autowired
	private PortalWebUIPictureRepository portalWebUIPictureRepository;
	@Autowired
	private FreeAuthPolicyService freeAuthPolicyService;
	@Autowired
	private Validator validator;
	@Autowired
	private FacebookAuthService facebookAuthService;
	@Autowired
	private SiteRepository siteRepository;
	
	/**
	 * Rejects a null setting or an empty thread site. All further work for one site runs inside
	 * that site's lock.
	 */
	@Override
	public OperationResponse refreshPortalSetting(PortalSetting portalSetting) {
		if(portalSetting == null) {
			return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
		}
		String id = portalSetting.getId();
		String site = SiteHolder.getThreadSite();
		if(StringUtil.isEmpty(site)){
			LOGGER.warn("Invalid site.");
			return new OperationResponse(ResErrorCode.INVALID_SITE);
		}
		synchronized (LockRegistry.getLock(site)) {
			if(siteRepository.findBySiteName(site) == null) {
				LOGGER.warn("Site {} doesn't exist.", site);
				// The lock entry is dropped when the site is not found in the repository.
				LockRegistry.removeLock(site);
				return new OperationResponse(ResErrorCode.INVALID_SITE);
			}
			portalSetting.setSite(site);
			SiteHolder.setThreadSite(site);
			// The limit applies only when a RADIUS setting is added or another type is switched to
			// RADIUS. With four RADIUS settings stored, a fifth is refused with EXCEED_LIMIT,
			// while editing one of the four is still allowed.
			if(portalSetting.getAuthType().equals("External RADIUS Server")) {
				PortalSetting ps = null;
				if(id != null) {
					ps = portalSettingRepository.findOne(id);
				}
				if(ps == null || !ps.getAuthType().equals("External RADIUS Server")) {//RADIUS
					List<PortalSetting> portalSettings = portalSettingRepository.findByAuthType("External RADIUS Server");
					if(!portalSettings.isEmpty() && portalSettings.size() >= 4) {
						String message = String.format("Omada Controller supports up to %d external RADIUS servers", 4);
						return new OperationResponse(ResErrorCode.EXCEED_LIMIT, message, null);
					}
				}
			}else if(portalSetting.getAuthType().equals("SMS")){//checking authType as SMS
				if (!IpValidator.isValidPhoneNumber(portalSetting.getPhoneNumber())) {
					return new OperationResponse(ResErrorCode.INVALID_PHONE_NUMBER);
				}
			}
			// Both calls read the stored copy by id to find pictures and policies the old version
			// referenced. They must run before save overwrites that copy.
			updatePictures(portalSetting);
			setExPortalFreeAuthPolicy(portalSetting);
			// An empty id is set to null, so the save creates a new record. Its generated id is
			// then used to link the selected SSIDs.
			if(StringUtil.isEmpty(id)){
				portalSetting.setId(null);
				id = portalSettingRepository.save(portalSetting).getId();
			}else {
				portalSettingRepository.save(portalSetting);
			}
			updateSsidPortalId(portalSetting.getSelectedSsid(), id);
		}
		// The portal configuration list is rebuilt and recorded after the lock is released, even
		// when nothing about any SSID changed.
		List portalConfigs = eapConfigFactory.createPortalConfigs();
		recordService.refreshRecord("portalConfigList", portalConfigs);
		return CommonResponses.SUCCESS;
	}

	@Override
	public void setExPortalFreeAuthPolicy(PortalSetting portalSetting) {
		PortalSetting dbPortalSetting = null;
		if(!StringUtil.isEmpty(portalSetting.getId())) {
			dbPortalSetting = portalSettingRepository.findOne(portalSetting.getId());
		}
		boolean isExternal = portalSetting.getAuthType().equals("External Portal Server");
		boolean isRadius = portalSetting.getAuthType().equals("External RADIUS Server");
		boolean isFacebook = portalSetting.getAuthType().equals("Facebook");
		if(!isExternal && !isRadius && !isFacebook){
			if(dbPortalSetting != null){
				releasePolicies(dbPortalSetting);
			}
			portalSetting.setFreeAuthPolicyIdList(null);
		}

		List<String> policyIdList = new ArrayList<>();
		if(portalSetting.getAuthType().equals("External Portal Server")) {
			// The portal policy is built before the old policies are released. If the new one is
			// identical to a released one, addPolicy finds it again and stacks it back up.
			FreeAuthenticationPolicy policy = createPortalPolicy(portalSetting.getExternalPortalServer());
			if(dbPortalSetting != null){
				releasePolicies(dbPortalSetting);
			}
			policy.setName("Portal Policy");
			policy = addPolicy(policy);
			policyIdList.add(policy.getId());
			portalSetting.setFreeAuthPolicyIdList(policyIdList);
		}else if(portalSetting.getAuthType().equals("External RADIUS Server")){
			String ip = portalSetting.getRadiusServerIp();
			int port = portalSetting.getPort();
			String customization = portalSetting.getCustomizatoion();
			String url = portalSetting.getExternalPortalUrl();
			// A RADIUS setting always gets an IP policy for the server address and port. A second
			// URL policy for the external portal URL is added only when the customization value is
			// "1".
			FreeAuthenticationPolicy policy = createIpPolicy(ip, port, PortalType.GENERAL_PORTAL);
			FreeAuthenticationPolicy policy2 = null;
			if(customization.equals("1")){
				policy2 = createPortalPolicy(url);
			}
			if(dbPortalSetting != null){
				releasePolicies(dbPortalSetting);
			}
			policy.setName("Portal Policy");
			policy = addPolicy(policy);
			policyIdList.add(policy.getId());
			if(policy2 != null){
				policy2.setName("Portal Policy");
				policy2 = addPolicy(policy2);
				policyIdList.add(policy2.getId());
			}
			portalSetting.setFreeAuthPolicyIdList(policyIdList);
		}else if(portalSetting.getAuthType().equals("Facebook")){
			if(dbPortalSetting != null){
				releasePolicies(dbPortalSetting);
			}
			// One URL policy is created per domain returned by the Facebook service, so the id
			// list has as many entries as that list.
			List<String> domainList = facebookAuthService.getFreeAuthURLList();
			LOGGER.debug("Free authentication URL list of facebook is {}.", domainList.toString());
			for (String domain : domainList){
				FreeAuthenticationPolicy policy = createUrlPolicy(domain, PortalType.FACEBOOK);
				policy.setName(("Portal Policy"));
				policy = addPolicy(policy);
				policyIdList.add(policy.getId());
			}
			portalSetting.setFreeAuthPolicyIdList(policyIdList);
		}
		freeAuthPolicyService.updateAutoGeneratedPolicyName();
	}

	private FreeAuthenticationPolicy addPolicy(FreeAuthenticationPolicy policy){
		FreeAuthenticationPolicy result = findIdenticalPolicy(policy);
		if (result != null){
			freeAuthPolicyService.stackUpPolicy(result);
			return result;
		}
		policy.setStackHeight(1);
		freeAuthPolicyService.saveFreeAuthenticationPolicy(policy,true);
		return policy;
	}

	private FreeAuthenticationPolicy findIdenticalPolicy(FreeAuthenticationPolicy policy){
		List<FreeAuthenticationPolicy> autoBuiltPolicyList = freeAuthPolicyService.getAutoGeneratedPolicy(policy.getType());
		for(FreeAuthenticationPolicy autoBuiltPolicy : autoBuiltPolicyList){
			if (freeAuthPolicyService.isIdenticalFreeAuthPolicy(policy, autoBuiltPolicy)){return autoBuiltPolicy;}
		}
		return null;
	}

	/**
	 * Stacks off every policy id held by the given setting. A null list is ignored.
	 */
	private void releasePolicies(PortalSetting portalSetting) {
		List<String> freeAuthPolicyIdList = portalSetting.getFreeAuthPolicyIdList();
		stackOffPolicies(freeAuthPolicyIdList);
	}
	
	private void stackOffPolicies(List<String> policyIdList) {
		if(policyIdList != null) {
			for (String policyId : policyIdList) {
				freeAuthPolicyService.stackOffPolicy(policyId);
			}
			freeAuthPolicyService.updateAutoGeneratedPolicyName();
		}
	}
	@Deprecated
	private FreeAuthenticationPolicy createPolicyFromUrl(String url){
		String ipUrl = "^(https?:\\/\\/)?(((25[0-5]|2[0-4]\\d|[01]?\\d{1,2})\\.){3}(25[0-5]|2[0-4]\\d|[01]?\\d{1,2}))(:(\\d{1,5}))?(\\/(.*))?$";
		String domainUrl = "^(https?:\\/\\/)?([a-zA-Z0-9\\.]+)(:(\\d{1,5}))?(\\/.*)?$";
		Pattern c = Pattern.compile(ipUrl);
		Pattern d = Pattern.compile(domainUrl);
		Matcher m = c.matcher(url);
		Matcher m2 = d.matcher(url);
		FreeAuthenticationPolicy result = null;
		if (m.matches()){
			String ip = m.group(2);				//ip address
			String portStr = m.group(7);		//port
			String urlPath = m.group(9);			//url path
			if (StringUtil.isEmpty(urlPath)){
				Integer port = null;
				if (portStr != null){
					port = Integer.parseInt(portStr);
				}
				if (port == null){
					if (url.startsWith("https")) {
						port = 443;
					}else if(url.startsWith("http")) {
						port = 80;
					}
				}
				result = createIpPolicy(ip, port, PortalType.GENERAL_PORTAL);
			}else {
				StringBuilder domain = new StringBuilder(ip);
				if (portStr != null){
					domain.append(":");
					domain.append(portStr);
				}
				domain.append("/");
				domain.append(urlPath);
				result =createUrlPolicy(domain.toString(), PortalType.GENERAL_PORTAL);
			}
		}else if (m2.matches()){
			String domainName = m2.group(2);		//domain name
			// Group 3 includes the leading colon, so it is appended as is, unlike the IP branch,
			// which adds the colon itself.
			String port = m2.group(3);				//port
			String otherUrl = m2.group(5);					//other Url
			StringBuilder domain = new StringBuilder(domainName);
			if (port != null){
				domain.append(port);
			}
			if (otherUrl != null){
				domain.append(otherUrl);
			}
			result = createUrlPolicy(domain.toString(), PortalType.GENERAL_PORTAL);
		}
		return result;
	}

	/**
	 * create a URL free authentication policy from base url.
	 * removes every "http://" and "https://" (case-insensitive) from the url
	 * @param baseUrl
	 * @return free authentication policy
	 */
	private FreeAuthenticationPolicy createPortalPolicy(String baseUrl){
		String url = baseUrl.replaceAll("(?i)https://", "").replaceAll("(?i)http://", "");
		return createUrlPolicy(url, PortalType.GENERAL_PORTAL);
	}

	private FreeAuthenticationPolicy createUrlPolicy(String url, PortalType type){
		FreeAuthenticationPolicy policy = new FreeAuthenticationPolicy();
		policy.setEnable(true);
		policy.setType(type.getCode());
		// Match mode 1 is used for URL policies and 0 for IP policies (see createIpPolicy).
		policy.setMatchMode(1);
		policy.setUrl(url);
		return policy;
	}

	private FreeAuthenticationPolicy createIpPolicy(String ip, Integer port, PortalType type){
		FreeAuthenticationPolicy policy = new FreeAuthenticationPolicy();
		policy.setEnable(true);
		policy.setType(type.getCode());
		policy.setMatchMode(0);
		// The /32 suffix limits the destination to that single host address.
		policy.setDestinationIpRange(ip+'/'+32);
		policy.setPort(port);
		return policy;
	}

	private void updatePictures(PortalSetting portalSetting){
		updateBackgroundPicture(portalSetting);
		updateLogoPicture(portalSetting);
		updateAdPictures(portalSetting);
	}
	
	/**
	 * Marks every advertisement picture still in use as non-temporary, and every one the stored
	 * version had but the new one lacks as temporary. When ads are disabled the new list is
	 * emptied first, so all previous ad pictures become temporary. Example: old [a, b], new [b, c]
	 * gives b and c non-temporary and a temporary.
	 */
	private void updateAdPictures(PortalSetting newPortalSetting) {
		List<String> newAdPicList = newPortalSetting.getAdPictureIdList();
		if(newAdPicList == null) {
			newAdPicList = new ArrayList<String>();
		}else if(!newPortalSetting.isAdEnable()){
			newAdPicList.clear();
		}

		for (String adId : newAdPicList) {
			updatePictureTemp(adId, false);
		}
		if(!StringUtil.isEmpty(newPortalSetting.getId())) {
			PortalSetting oldPortalSetting = portalSettingRepository.findOne(newPortalSetting.getId());
			if(oldPortalSetting == null) {
				return;
			}
			Collection<String> diff = oldPortalSetting.getAdPictureIdList();
			if(diff == null) {
				return;
			}
			// This removes entries from the list of the freshly loaded old entity, which is never
			// saved here.
			diff.removeAll(newAdPicList);
			for (String adId : diff) {
				updatePictureTemp(adId, true);
			}
		}
	}
	
	private void updateLogoPicture(PortalSetting newPortalSetting) {
		// An empty string stands for "no logo", so any non-empty old logo id differs from it and
		// is marked temporary.
		String logoId = "";
		if(newPortalSetting.getLogoPictureId() != null) {
			logoId = newPortalSetting.getLogoPictureId();
			updatePictureTemp(newPortalSetting.getLogoPictureId(), false);
		}
		if(!StringUtil.isEmpty(newPortalSetting.getId())) {
			PortalSetting oldPortalSetting = portalSettingRepository.findOne(newPortalSetting.getId());
			if(oldPortalSetting != null
					&& !StringUtil.isEmpty(oldPortalSetting.getLogoPictureId()) 
					&& !oldPortalSetting.getLogoPictureId().equals(logoId)) {
				updatePictureTemp(oldPortalSetting.getLogoPictureId(), true);
			}
		}
	}
	
	private void updateBackgroundPicture(PortalSetting newportalSetting) {
		// Only background mode 1 refers to a picture. The old picture becomes temporary unless the
		// new setting also uses mode 1 with the same picture id.
		if(newportalSetting.getBackgroundMode() == 1) {
			updatePictureTemp(newportalSetting.getBackgroundPictureId(), false);
		}
		if(!StringUtil.isEmpty(newportalSetting.getId())) {
			PortalSetting oldPortalSetting = portalSettingRepository.findOne(newportalSetting.getId());
			if(oldPortalSetting != null && oldPortalSetting.getBackgroundMode() == 1 && !StringUtil.isEmpty(oldPortalSetting.getBackgroundPictureId())) {
				boolean update = true;
				if(newportalSetting.getBackgroundMode() == 1) {
					if(oldPortalSetting.getBackgroundPictureId().equals(newportalSetting.getBackgroundPictureId())) {
						update = false;
					}
				}
				if(update) {
					updatePictureTemp(oldPortalSetting.getBackgroundPictureId(), true);
				}
			}
		}
	}
	
	/**
	 * Empty ids are skipped, and so are ids with no picture record. Otherwise the temp flag is
	 * saved on the picture.
	 */
	private void updatePictureTemp(String pictureId, boolean isTemp) {
		if(StringUtil.isEmpty(pictureId)) {
			LOGGER.debug("pictureId is null");
			return;
		}
		PortalWebUIPicture picture = portalWebUIPictureRepository.findByFileId(pictureId);
		if(picture != null) {
			picture.setTemp(isTemp);
			portalWebUIPictureRepository.save(picture);
		}
	}
	
	/**
	 * Points SSIDs whose names are in the selected list at this portal and detaches the others
	 * returned by the query. Every returned SSID is saved, but only those whose portal id actually
	 * changed are refreshed and have their guests removed.
	 */
	private void updateSsidPortalId(List<String> ssidNames, String portalId) {
		List<Ssid> ssids = ssidRepository.findByPortalIdWithNull(portalId);
		List<Ssid> updatedSsids = new ArrayList<Ssid>();
		for (Ssid ssid : ssids) {
			if(ssidNames.contains(ssid.getName())) {
				if(!portalId.equals(ssid.getPortalId())) {
					ssid.setPortalId(portalId);
					updatedSsids.add(ssid);
				}
			}else if(ssid.getPortalId() != null) {
				ssid.setPortalId(null);
				updatedSsids.add(ssid);
			}
			ssidRepository.save(ssid);
		}
		for (Ssid ssid : updatedSsids) {
			refreshSsid(ssid);
		}
	
	}
	
	private void classifySsid(List<String> ssid2gIds, List<String> ssid5gIds, Ssid ssid) {
		if(ssid.getRadioId() == 0) {
			ssid2gIds.add(ssid.getId());
		}else {
			ssid5gIds.add(ssid.getId());
		}
	}

	@Override
	public OperationResponse delPortalSetting(String portalSettingID) {
		String site = SiteHolder.getThreadSite();
		if(StringUtil.isEmpty(site)){
			LOGGER.warn("Invalid site.");
			return new OperationResponse(ResErrorCode.INVALID_SITE);
		}
		synchronized (LockRegistry.getLock(site)) {
			if(siteRepository.findBySiteName(site) == null) {
				LOGGER.warn("Site {} doesn't exist.", site);
				LockRegistry.removeLock(site);
				return new OperationResponse(ResErrorCode.INVALID_SITE);
			}
			List<Ssid> ssids = ssidRepository.findByPortalId(portalSettingID);
			for (Ssid ssid : ssids) {
				ssid.setPortalId(null);
				ssidRepository.save(ssid);
				refreshSsid(ssid);
			}
			PortalSetting portalSetting = portalSettingRepository.findOne(portalSettingID);
			if(portalSetting == null) {
				LOGGER.info("Find no PortalSetting with id={}", portalSettingID);
				return CommonResponses.SUCCESS;
			}
			// All pictures of the deleted setting are marked temporary, and its policies are
			// stacked off before the record is removed.
			if(!StringUtil.isEmpty(portalSetting.getBackgroundPictureId())) {
				updatePictureTemp(portalSetting.getBackgroundPictureId(), true);
			}
			if(!StringUtil.isEmpty(portalSetting.getLogoPictureId())) {
				updatePictureTemp(portalSetting.getLogoPictureId(), true);
			}
			if(portalSetting.getAdPictureIdList() != null) {
				for (String id : portalSetting.getAdPictureIdList()) {
					updatePictureTemp(id, true);
				}
			}
			releasePolicies(portalSetting);
			// Facebook settings also have their authentication data removed by portal setting id.
			if(portalSetting.getAuthType().equals("Facebook")) {
				facebookAuthService.deleteAuthingDatasByPortalSettingId(portalSetting.getId());
			}
			portalSettingRepository.delete(portalSettingID);
		}
		return CommonResponses.SUCCESS;
	}
	
	/**
	 * Band "2.4GHz" maps to radio 0 and any other band to radio 1, which selects the ssid_2G or
	 * ssid_5G record. The config carries the current name as the old SSID name. It is sent to the
	 * APs adopted for this site and WLAN, then all guests of that SSID and radio are deleted.
	 */
	private void refreshSsid(Ssid ssid) {
		Integer radioId = 0;
		if(ssid.getBand().equals("2.4GHz")) {
			radioId = 0;
		}else {
			radioId = 1;
		}
		List<String> ids = Collections.singletonList(ssid.getId());
		String oldName = ssid.getName();
		List aps = apService.getSiteAndWlanAdoptedAps(SiteHolder.getThreadSite(), ssid.getWlanId());
		SsidConfig ssidConfig = eapConfigFactory.createSsidConfig(3, radioId, ids);
		ssidConfig.getSsid().get(0).setOldSsidName(oldName);
		if(radioId == 0) {
			recordService.refreshRecord("ssid_2G", ssidConfig, aps);
		}else {
			recordService.refreshRecord("ssid_5G", ssidConfig, aps);
		}
		guestService.delAllGuestBySsid(ssid.getName(), ssid.getWlanId(), radioId);
	}

	@Override
	public PortalSetting getPortalSetting(String portalSettingID) {
		PortalSetting portalSetting = portalSettingRepository.findOne(portalSettingID);
		if(portalSetting != null) {
			List<Ssid> ssids = ssidRepository.findByPortalId(portalSetting.getId());
			Set<String> names = new HashSet<String>();
			for (Ssid ssid : ssids) {
				names.add(ssid.getName());
			}
			portalSetting.setSelectedSsid(new ArrayList<String>(names));
		}
		return portalSetting;
	}

	@Override
	public OperationResponse addPortalSetting(ControlType controlType, JSONObject req) {
		JSONObject params = req.optJSONObject("params");
		if(params == null){
			LOGGER.warn("Invalid request, params is null.");
			return CommonResponses.INVALID_PARAMS;
		}
		PortalSetting portalSetting = (PortalSetting) JSONObject.toBean(params, PortalSetting.class);
		OperationResponse res = BeanValidator.validate(validator, portalSetting);
		if (!res.success()){
			return res;
		}
		portalSetting.setAuthDuration(SettingObjectCoverter.getAuthDuration(portalSetting));
		return refreshPortalSetting(portalSetting);
	}

	@Override
	public OperationResponse modifyPortalSetting(ControlType controlType, JSONObject req) {
		JSONObject params = req.optJSONObject("params");
		if(params == null){
			LOGGER.warn("Invalid request, params is null.");
			return CommonResponses.INVALID_PARAMS;
		}
		PortalSetting portalSetting = (PortalSetting) JSONObject.toBean(params, PortalSetting.class);
		OperationResponse res = BeanValidator.validate(validator, portalSetting);
		if (!res.success()){
			return res;
		}
		portalSetting.setAuthDuration(SettingObjectCoverter.getAuthDuration(portalSetting));
		return refreshPortalSetting(portalSetting);
	}

	@Override
	public OperationResponse deletePortalSetting(ControlType controlType, JSONObject req) {
		JSONObject params = req.optJSONObject("params");
		if(params == null){
			LOGGER.warn("Invalid request, params is null.");
			return CommonResponses.INVALID_PARAMS;
		}
		// optString gives an empty string when portalId is absent, which is rejected as
		// INVALID_PARAMETER.
		String portalId = params.optString("portalId");
		if (StringUtil.isEmpty(portalId)){
			return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
		}
		return delPortalSetting(portalId);
	}

	@Override
	public OperationResponse getPortalSetting(ControlType controlType, JSONObject req) {
		JSONObject params = req.optJSONObject("params");
		if(params == null){
			LOGGER.warn("Invalid request, params is null.");
			return CommonResponses.INVALID_PARAMS;
		}
		String portalId = params.optString("portalId");
		if (StringUtil.isEmpty(portalId)){
			return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
		}
		// A portal id with no stored setting still returns SUCCESS with a null setting.
		return new OperationResponse(ResErrorCode.SUCCESS, getPortalSetting(portalId));
	}

}
