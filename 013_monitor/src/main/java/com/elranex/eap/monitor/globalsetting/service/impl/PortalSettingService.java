package com.elranex.eap.monitor.globalsetting.service.impl;

import com.elranex.eap.builder.SettingObjectCoverter;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.domain.globalsetting.FreeAuthenticationPolicy;
import com.elranex.eap.domain.globalsetting.PortalSetting;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.globalsetting.bean.RadiusAccountingSetting;
import com.elranex.eap.domain.portal.PortalWebUIPicture;
import com.elranex.eap.monitor.globalsetting.ecsp.IPortalEcspApi;
import com.elranex.eap.monitor.globalsetting.ecsp.ISsidEcspApi;
import com.elranex.eap.monitor.globalsetting.repo.PortalSettingRepository;
import com.elranex.eap.monitor.globalsetting.repo.SsidRepository;
import com.elranex.eap.monitor.globalsetting.service.FacebookServiceI;
import com.elranex.eap.monitor.globalsetting.service.FreeAuthenticationServiceI;
import com.elranex.eap.monitor.globalsetting.service.MessageObjectBuilderI;
import com.elranex.eap.monitor.globalsetting.service.PortalSettingServiceI;
import com.elranex.eap.monitor.globalsetting.service.PortalWebUIElementServiceI;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.portal.repo.PortalWebUIPictureRepository;
import com.elranex.eap.monitor.portal.service.GuestServiceI;
import com.elranex.eap.monitor.portal.service.RadiusServiceI;
import com.elranex.eap.monitor.record.service.RecordServiceI;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.repo.site.SiteRepository;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.validation.BeanValidator;
import com.elranex.eap.util.validation.IpValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.validation.Validator;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Portal设置的实现类
 *
 */
@Component("portalSettingService")
@KeepClass
public class PortalSettingService implements PortalSettingServiceI {

    private static final Logger logger = LoggerFactory.getLogger(PortalSettingService.class);

    //AD持续时间最小值
    private final static int PORTAL_AD_DURATION_MIN = 1;

    //AD持续时间最大值
    private final static int PORTAL_AD_DURATION_MAX = 30;

    //AD轮播时间间隔最小值
    private final static int PORTAL_AD_INTERVAL_MIN = 1;

    //AD轮播时间间隔最大值
    private final static int PORTAL_AD_INTERVAL_MAX = 10;

    /**
     * Portal设置dao.
     */
    @Autowired
    private PortalSettingRepository portalSettingRepository;

    /**
     * Ssid dao.
     */
    @Autowired
    private SsidRepository ssidRepository;

    /**
     * Picture dao.
     */
    @Autowired
    private PortalWebUIPictureRepository portalWebUIPictureRepository;

    /**
     * Site dao.
     */
    @Autowired
    private SiteRepository siteRepository;

    /**
     * These collaborators have no field injection and are filled only through the setters below,
     * so any method that uses one needs it set first or it fails with a null reference.
     */
    private MessageObjectBuilderI messageObjectBuilder;

    private ApServiceI apService;

    private GuestServiceI guestService;

    private RecordServiceI recordService;

    private FreeAuthenticationServiceI freeAuthenticationService;

    private Validator validator;

    private FacebookServiceI facebookService;

    private ISsidEcspApi ssidEcspApi;

    private IPortalEcspApi portalEcspApi;

    private RadiusServiceI radiusService;

    private PortalWebUIElementServiceI portalWebUIElementService;

    public void setPortalSettingRepository(PortalSettingRepository portalSettingRepository) {
        this.portalSettingRepository = portalSettingRepository;
    }

    public void setSsidRepository(SsidRepository ssidRepository) {
        this.ssidRepository = ssidRepository;
    }

    public void setMessageObjectBuilder(MessageObjectBuilderI messageObjectBuilder) {
        this.messageObjectBuilder = messageObjectBuilder;
    }

    public void setApService(ApServiceI apService) {
        this.apService = apService;
    }

    public void setGuestService(GuestServiceI guestService) {
        this.guestService = guestService;
    }

    public void setRecordService(RecordServiceI recordService) {
        this.recordService = recordService;
    }

    public void setPortalWebUIPictureRepository(PortalWebUIPictureRepository portalWebUIPictureRepository) {
        this.portalWebUIPictureRepository = portalWebUIPictureRepository;
    }

    public void setFreeAuthenticationService(FreeAuthenticationServiceI freeAuthenticationService) {
        this.freeAuthenticationService = freeAuthenticationService;
    }

    public void setValidator(Validator validator) {
        this.validator = validator;
    }

    public void setFacebookService(FacebookServiceI facebookService) {
        this.facebookService = facebookService;
    }

    public void setSiteRepository(SiteRepository siteRepository) {
        this.siteRepository = siteRepository;
    }

    public void setRadiusService(RadiusServiceI radiusService) {
        this.radiusService = radiusService;
    }

    public void setSsidEcspApi(ISsidEcspApi ssidEcspApi) {
        this.ssidEcspApi = ssidEcspApi;
    }

    public void setPortalEcspApi(IPortalEcspApi portalEcspApi) {
        this.portalEcspApi = portalEcspApi;
    }

    public void setPortalWebUIElementService(PortalWebUIElementServiceI portalWebUIElementService) {
        this.portalWebUIElementService = portalWebUIElementService;
    }

    /**
     * Shared save path for add and modify. A null or empty id means create, and any other id must
     * match a portal already in the thread's site. Work that reads the stored copy of the setting
     * (picture release and policy rebuild) must run before the save, because after the save that
     * copy holds the new values. The SSID rebinding must come after the save, because a new
     * setting only gets its id from the save.
     */
    @Override
    public OperationResponse refreshPortalSetting(PortalSetting portalSetting) {

        if (portalSetting == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }

        String portalId = portalSetting.getId();

        // The site comes from the calling thread, not from the request, so a request cannot touch
        // another site's portals.
        String site = SiteHolder.getThreadSite();
        if (StringUtil.isEmpty(site)) {
            logger.warn("Invalid site.");
            return new OperationResponse(ResErrorCode.INVALID_SITE);
        }


        // One lock object per site name serializes every add, modify and delete within a site, so
        // SSID binding checks and the RADIUS count cannot race with another save.
        synchronized (LockRegistry.getLock(site)) {

            if (siteRepository.findBySiteName(site) == null) {
                logger.warn("Site {} doesn't exist.", site);
                // The lock entry is dropped for a site that no longer exists, so the registry does
                // not keep locks for removed sites.
                LockRegistry.removeLock(site);
                return new OperationResponse(ResErrorCode.INVALID_SITE);
            }

            // Runs before the site is stamped on the setting, and it rejects the request before
            // anything is written when the SSID list is empty or an SSID is taken.
            OperationResponse response = checkSsidBinding(portalSetting, site);
            if (!response.success()) {
                return response;
            }
            portalSetting.setSite(site);

            // Stays null on create. An id that is not found in this site is rejected rather than
            // silently turned into a create.
            PortalSetting oldPortalSetting = null;
            if (!StringUtil.isEmpty(portalId)) {
                oldPortalSetting = findPortalSettingInSite(portalId, site);
                if (oldPortalSetting == null) {
                    logger.warn("Find no PortalSetting with id={} in site {}", portalId, site);
                    return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
                }
            }

            /**
             * 先比较原配置是否有开启计费，有则先结束旧的
             */
            if(oldPortalSetting != null && "External RADIUS Server".equals(oldPortalSetting.getAuthType())) {
                // Accounting is stopped at two levels. The whole portal is stopped when the new
                // setting is no longer RADIUS or has accounting off. Otherwise, each SSID that was
                // bound to the old portal and is missing from the new selection is stopped one by
                // one. For example, old SSIDs [A, B] and new selection [B] stop accounting only on
                // A.
                RadiusAccountingSetting oldRadiusAcctSetting = oldPortalSetting.getRadiusAcctSetting();
                if (oldRadiusAcctSetting != null && oldRadiusAcctSetting.isRadiusAcctEnable()) {
                    RadiusAccountingSetting newRadiusAcctSetting = portalSetting.getRadiusAcctSetting();
                    if (!portalSetting.getAuthType().equals("External RADIUS Server") || newRadiusAcctSetting == null || !newRadiusAcctSetting.isRadiusAcctEnable()) {
                        radiusService.stopAccountingByPortal(Arrays.asList(oldPortalSetting));
                    }
                    //stop accounting on ssids that are no longer selected
                    List<Ssid> ssidPos = ssidRepository.findByPortalId(oldPortalSetting.getId());
                    List<String> ssidName = portalSetting.getSelectedSsid();
                    for (Ssid ssidPo : ssidPos) {
                        if (!ssidName.contains(ssidPo.getName())) {
                            radiusService.stopAccountingBySsid(Arrays.asList(ssidPo));
                        }
                    }
                }
            }

            // The RADIUS limit is checked only when a portal becomes RADIUS: a new one, or an
            // existing one switching type. Modifying a portal that was already RADIUS skips the
            // count. With 4 RADIUS portals already in the site, a fifth is refused with
            // RADIUS_SERVER_LIMIT.
            if (portalSetting.getAuthType().equals("External RADIUS Server")) {
                if (oldPortalSetting == null || !oldPortalSetting.getAuthType().equals("External RADIUS Server")) {
                    //用户需要添加一个Radius的portal
                    long sizeRadiusSetting = portalSettingRepository.countBySiteAndKeyAndAuthType(site, "portal", "External RADIUS Server");
                    if (sizeRadiusSetting >= 4) {
                        String errMsg = String.format("Omada Controller supports up to %d external RADIUS servers", 4);
                        return new OperationResponse(ResErrorCode.RADIUS_SERVER_LIMIT, errMsg, null);
                    }
                }
            } else if (portalSetting.getAuthType().equals("SMS")) {
                // SMS portals need a valid phone number. Other auth types need no extra check
                // here.
                if (!IpValidator.isValidPhoneNumber(portalSetting.getPhoneNumber())) {
                    return new OperationResponse(ResErrorCode.INVALID_PHONE_NUMBER);
                }
            }

            // Must run before the save, because each picture update reads the stored setting to
            // find pictures that are no longer referenced.
            releasePictures(portalSetting);

            // Also reads the stored setting, to stack off its old policy ids, and writes the new
            // id list onto portalSetting so the save below persists it.
            setExPortalFreeAuthPolicy(portalSetting);

            if (StringUtil.isEmpty(portalId)) {
                // An empty id is cleared to null so the repository creates a new record. The
                // generated id returned by save is then used for the SSID binding.
                portalSetting.setId(null);
                portalId = portalSettingRepository.save(portalSetting).getId();
            } else {
                portalSettingRepository.save(portalSetting);
            }

            bindSsidsToPortal(portalSetting.getSelectedSsid(), portalId);

            // Only marks the site. The refresh itself is done by whatever consumes this flag in
            // SiteHolder.
            SiteHolder.needRefreshGlobalSetting(site);
        }

        // Runs after the lock is released, using the thread's site again to refresh the portal
        // record.
        portalEcspApi.refreshPortalRecord(SiteHolder.getThreadSite());

        return CommonResponses.SUCCESS;
    }

    @Override
    public void setExPortalFreeAuthPolicy(PortalSetting portalSetting) {

        PortalSetting oldPortalSetting = null;
        if (!StringUtil.isEmpty(portalSetting.getId())) {
            // The stored copy is looked up by id alone. Its policy id list is the one to release,
            // since portalSetting carries the incoming values.
            oldPortalSetting = portalSettingRepository.findOne(portalSetting.getId());
        }

        boolean isExternalPortal = portalSetting.getAuthType().equals("External Portal Server");
        boolean isRadius = portalSetting.getAuthType().equals("External RADIUS Server");
        boolean isFacebook = portalSetting.getAuthType().equals("Facebook");

        // Auth types that need no free access, such as SMS, drop their previous policies and keep
        // none. None of the branches below match them, so the list stays null.
        if (!isExternalPortal && !isRadius && !isFacebook) {
            if (oldPortalSetting != null) {
                stackOffPortalPolicies(oldPortalSetting);
            }
            portalSetting.setFreeAuthPolicyIdList(null);
        }

        FreeAuthenticationPolicy freeAuthenticationPolicy;
        List<String> freeAuthPolicyIdList = new ArrayList<>();

        if (portalSetting.getAuthType().equals("External Portal Server")) {

            // The policy is built before the old ones are stacked off, but it is matched against
            // existing policies only afterwards, inside saveOrStackFreeAuthPolicy.
            freeAuthenticationPolicy = createGeneralPortalPolicy(portalSetting.getExternalPortalServer());

            if (oldPortalSetting != null) {
                stackOffPortalPolicies(oldPortalSetting);
            }

            //set policy name
            freeAuthenticationPolicy.setName("Portal Policy");

            freeAuthenticationPolicy = saveOrStackFreeAuthPolicy(freeAuthenticationPolicy);
            freeAuthPolicyIdList.add(freeAuthenticationPolicy.getId());

            portalSetting.setFreeAuthPolicyIdList(freeAuthPolicyIdList);

        } else if (portalSetting.getAuthType().equals("External RADIUS Server")) {

            String ip = portalSetting.getRadiusServerIp();
            int port = portalSetting.getPort();
            String def = portalSetting.getCustomizatoion();
            String externalPortalServer = portalSetting.getExternalPortalUrl();
            FreeAuthenticationPolicy freeAuthenticationPolicy1;
            // The server IP becomes a single-host IP policy on the configured port, so clients can
            // reach the RADIUS server before they authenticate.
            freeAuthenticationPolicy1 = createIpPolicy(ip, port, FreeAuthenticationService.PolicyType.GENERAL_PORTAL);
            FreeAuthenticationPolicy freeAuthenticationPolicy2 = null;
            if (def.equals("1")) {
                freeAuthenticationPolicy2 = createGeneralPortalPolicy(externalPortalServer);
            }

            if (oldPortalSetting != null) {
                stackOffPortalPolicies(oldPortalSetting);
            }

            //set policy name
            freeAuthenticationPolicy1.setName("Portal Policy");

            freeAuthenticationPolicy1 = saveOrStackFreeAuthPolicy(freeAuthenticationPolicy1);
            freeAuthPolicyIdList.add(freeAuthenticationPolicy1.getId());
            if (freeAuthenticationPolicy2 != null) {
                freeAuthenticationPolicy2.setName("Portal Policy");
                freeAuthenticationPolicy2 = saveOrStackFreeAuthPolicy(freeAuthenticationPolicy2);
                freeAuthPolicyIdList.add(freeAuthenticationPolicy2.getId());
            }

            portalSetting.setFreeAuthPolicyIdList(freeAuthPolicyIdList);
        } else if (portalSetting.getAuthType().equals("Facebook")) {
            if (oldPortalSetting != null) {
                stackOffPortalPolicies(oldPortalSetting);
            }
            // Each Facebook address becomes its own policy, so the id list has as many entries as
            // the service returns. An empty list from the service leaves the setting with no
            // policies.
            List<String> urlList = facebookService.getFreeAuthURLList();

            logger.debug("Free authentication URL list of facebook is {}.", urlList.toString());

            for (String url : urlList) {
                FreeAuthenticationPolicy policy = createUrlPolicy(url, FreeAuthenticationService.PolicyType.FACEBOOK);
                //set policy name
                policy.setName("Portal Policy");
                policy = saveOrStackFreeAuthPolicy(policy);
                freeAuthPolicyIdList.add(policy.getId());
            }

            portalSetting.setFreeAuthPolicyIdList(freeAuthPolicyIdList);
        }

        freeAuthenticationService.updateAutoGeneratedPolicyName();
    }

    private FreeAuthenticationPolicy saveOrStackFreeAuthPolicy(FreeAuthenticationPolicy policy) {
        FreeAuthenticationPolicy oldIdenticalPolicy = findIdenticalAutoGeneratedPolicy(policy);
        if (oldIdenticalPolicy != null) {
            freeAuthenticationService.stackUpPolicy(oldIdenticalPolicy);
            return oldIdenticalPolicy;
        } else {
            policy.setStackHeight(1);
            freeAuthenticationService.saveFreeAuthenticationPolicy(policy, true);
            return policy;
        }
    }

    private FreeAuthenticationPolicy findIdenticalAutoGeneratedPolicy(FreeAuthenticationPolicy newPolicy) {
        List<FreeAuthenticationPolicy> autoPolicies = freeAuthenticationService.getAutoGeneratedPolicy(newPolicy.getType());

        for (FreeAuthenticationPolicy oldPolicy : autoPolicies) {
            if (freeAuthenticationService.isIdenticalFreeAuthPolicy(newPolicy, oldPolicy)) {
                return oldPolicy;
            }
        }
        return null;
    }

    /**
     * Releases one reference on each policy the given setting recorded. It is used both on the
     * stored copy before rebuilding and on a setting being deleted.
     */
    private void stackOffPortalPolicies(PortalSetting portalSetting) {
        stackOffPolicies(portalSetting.getFreeAuthPolicyIdList());
    }

    private void stackOffPolicies(List<String> freeAuthPolicyIdList) {
        // A setting that never had policies, such as an SMS portal, has a null list and nothing to
        // release.
        if (freeAuthPolicyIdList == null) return;

        for (String freeAuthPolicyId : freeAuthPolicyIdList) {
            freeAuthenticationService.stackOffPolicy(freeAuthPolicyId);
        }
        freeAuthenticationService.updateAutoGeneratedPolicyName();
    }


    @Deprecated
    private FreeAuthenticationPolicy createPolicyFromUrl(String url) {
        Pattern ipPattern = Pattern.compile("^(https?:\\/\\/)?(((25[0-5]|2[0-4]\\d|[01]?\\d{1,2})\\.){3}(25[0-5]|2[0-4]\\d|[01]?\\d{1,2}))(:(\\d{1,5}))?(\\/(.*))?$");
        Pattern urlPattern = Pattern.compile("^(https?:\\/\\/)?([a-zA-Z0-9\\.]+)(:(\\d{1,5}))?(\\/.*)?$");

        Matcher ipMatcher = ipPattern.matcher(url);
        Matcher urlMatcher = urlPattern.matcher(url);

        // The IP pattern is tried first, because a dotted IP would also match the looser host
        // pattern and would wrongly become a URL policy.
        if (ipMatcher.matches()) {

            String ip = ipMatcher.group(2);
            // Group 7 holds the port digits alone and group 9 holds the path after the first
            // slash. A trailing "/" alone gives an empty path and so still produces an IP policy.
            String portStr = ipMatcher.group(7);
            String path = ipMatcher.group(9);

            if (StringUtil.isEmpty(path)) {
                Integer port = null;
                if (portStr != null) {
                    port = Integer.parseInt(portStr);
                }
                if (port == null) {
                    if (url.startsWith("https")) {
                        port = 443;
                    } else if (url.startsWith("http")) {
                        port = 80;
                    }
                }

                return createIpPolicy(ip, port, FreeAuthenticationService.PolicyType.GENERAL_PORTAL);

            } else {
                StringBuilder b = new StringBuilder();
                b.append(ip);
                if (portStr != null) {
                    // The IP group holds only the digits, so the colon is added back here.
                    b.append(":");
                    b.append(portStr);
                }
                b.append("/");
                b.append(path);

                return createUrlPolicy(b.toString(), FreeAuthenticationService.PolicyType.GENERAL_PORTAL);
            }

        } else if (urlMatcher.matches()) {

            String domain = urlMatcher.group(2);
            String portStr = urlMatcher.group(3);
            String path = urlMatcher.group(5);

            StringBuilder b = new StringBuilder();
            b.append(domain);
            if (portStr != null) {
                b.append(portStr);
            }
            if (path != null) {
                b.append(path);
            }

            return createUrlPolicy(b.toString(), FreeAuthenticationService.PolicyType.GENERAL_PORTAL);
        }

        return null;
    }

    private FreeAuthenticationPolicy createGeneralPortalPolicy(String url) {
        url = url.replaceAll("(?i)https://", "");
        url = url.replaceAll("(?i)http://", "");
        return createUrlPolicy(url, FreeAuthenticationService.PolicyType.GENERAL_PORTAL);
    }

    private FreeAuthenticationPolicy createUrlPolicy(String url, FreeAuthenticationService.PolicyType portalType) {

        FreeAuthenticationPolicy policy = new FreeAuthenticationPolicy();
        policy.setEnable(true);
        policy.setType(portalType.getType());
        // URL policies use match mode 1, while IP policies below use mode 0.
        policy.setMatchMode(1);
        policy.setUrl(url);

        return policy;
    }

    private FreeAuthenticationPolicy createIpPolicy(String ip, Integer port, FreeAuthenticationService.PolicyType portalType) {
        FreeAuthenticationPolicy policy = new FreeAuthenticationPolicy();
        policy.setEnable(true);
        policy.setType(portalType.getType());
        policy.setMatchMode(0);
        // The single address is stored as a one-host range, so an IP x becomes "x/32".
        policy.setDestinationIpRange(ip + "/" + 32);
        policy.setPort(port);

        return policy;
    }

    /**
     * Each picture id now referenced by the setting gets temp false. Each id the stored setting
     * referenced that the new one drops gets temp true. The order of the three updates does not
     * matter, since each reads the stored setting on its own.
     */
    private void releasePictures(PortalSetting portalSetting) {
        updateBackgroundPicture(portalSetting);

        updateLogoPicture(portalSetting);

        updateAdPictures(portalSetting);
    }

    /**
     * When ads are disabled, the incoming list is emptied in place. The saved setting then keeps
     * no ad ids, and every old ad picture is released. For example, old [a, b, c] and new [b, d]
     * with ads on mark b and d in use and release a and c.
     */
    private void updateAdPictures(PortalSetting portalSetting) {
        List<String> newAdPictureIdList = portalSetting.getAdPictureIdList();
        if (newAdPictureIdList == null) {
            newAdPictureIdList = new ArrayList<>();
        } else if (!portalSetting.isAdEnable()) {
            newAdPictureIdList.clear();
        }

        for (String pictureId : newAdPictureIdList) {
            setPictureTemp(pictureId, false);
        }

        if (!StringUtil.isEmpty(portalSetting.getId())) {
            PortalSetting oldPortalSetting = portalSettingRepository.findOne(portalSetting.getId());
            if (oldPortalSetting == null) {
                return;
            }
            Collection<String> oldAdPictureIdList = oldPortalSetting.getAdPictureIdList();

            if (oldAdPictureIdList == null) {
                return;
            }

            //compare to get del pictures
            oldAdPictureIdList.removeAll(newAdPictureIdList);

            for (String pictureId : oldAdPictureIdList) {
                setPictureTemp(pictureId, true);
            }
        }
    }

    private void updateLogoPicture(PortalSetting portalSetting) {
        // Starts as an empty string, so a setting that clears its logo counts as a change and any
        // old logo is released.
        String newLogoPictureId = "";
        //update portal picture
        if (portalSetting.getLogoPictureId() != null) {
            newLogoPictureId = portalSetting.getLogoPictureId();
            //set current picture temp = 0
            setPictureTemp(portalSetting.getLogoPictureId(), false);
        }
        //check if picture modified
        if (!StringUtil.isEmpty(portalSetting.getId())) {
            PortalSetting oldPortalSetting = portalSettingRepository.findOne(portalSetting.getId());
            if (!StringUtil.isEmpty(oldPortalSetting.getLogoPictureId()) && !oldPortalSetting.getLogoPictureId().equals(newLogoPictureId)) {
                //set old picture temp = 1
                setPictureTemp(oldPortalSetting.getLogoPictureId(), true);
            }

        }
    }

    private void updateBackgroundPicture(PortalSetting portalSetting) {
        // Only in background mode 1 is the background picture id treated as in use. In any other
        // mode the id is ignored.
        if (portalSetting.getBackgroundMode() == 1) {
            //set current picture temp = 0
            setPictureTemp(portalSetting.getBackgroundPictureId(), false);
        }
        //check if picture modified
        if (!StringUtil.isEmpty(portalSetting.getId())) {
            PortalSetting oldPortalSetting = portalSettingRepository.findOne(portalSetting.getId());

            // The old picture is released when the old setting used a picture in mode 1 and either
            // the new mode is not 1 or the picture id changed.
            if (oldPortalSetting.getBackgroundMode() == 1
                    && !StringUtil.isEmpty(oldPortalSetting.getBackgroundPictureId())) {
                boolean isModify = true;

                if (portalSetting.getBackgroundMode() == 1
                        && oldPortalSetting.getBackgroundPictureId().
                        equals(portalSetting.getBackgroundPictureId())) {
                    //picture id not modified
                    isModify = false;
                }
                //set old picture temp = 1
                if (isModify) {
                    setPictureTemp(oldPortalSetting.getBackgroundPictureId(), true);
                }
            }
        }
    }


    /**
     * An empty id is ignored, and an id with no stored picture is skipped without error. The flag
     * is written back through the repository at once.
     */
    private void setPictureTemp(String pictureId, boolean temp) {
        if (StringUtil.isEmpty(pictureId)) {
            logger.debug("pictureId is null");
            return;
        }

        PortalWebUIPicture portalWebUIPicture = portalWebUIPictureRepository.findByFileId(pictureId);
        if (portalWebUIPicture != null) {
            portalWebUIPicture.setTemp(temp);
            portalWebUIPictureRepository.save(portalWebUIPicture);
        }
    }


    /**
     * Walks the SSIDs returned for this portal id by the repository query. Selected names that are
     * not yet bound to this portal get bound. SSIDs that are not selected and still have a binding
     * get unbound. Only changed SSIDs are refreshed, which also invalidates their guests. For
     * example, with selection [A] and SSIDs A unbound and B bound, A is bound, B is cleared, and
     * both are refreshed.
     */
    private void bindSsidsToPortal(List<String> selectedSsidNames, String portalSettingId) {
        List<Ssid> ssids = ssidRepository.findByPortalIdWithNull(portalSettingId);
        List<Ssid> changedSsids = new ArrayList<>();
        for (Ssid ssid : ssids) {
            //SSID被选中进行绑定
            if (selectedSsidNames.contains(ssid.getName())) {
                //Ssid还没有被绑定
                if (!portalSettingId.equals(ssid.getPortalId())) {
                    ssid.setPortalId(portalSettingId);
                    changedSsids.add(ssid);
                }
            } else {//SSID没有被选中则清除其绑定状态
                if (ssid.getPortalId() != null) {
                    ssid.setPortalId(null);
                    changedSsids.add(ssid);
                }
            }
            // Every SSID in the list is saved, changed or not.
            ssidRepository.save(ssid);
        }

        for (Ssid ssid : changedSsids) {
            refreshSsidForPortal(ssid);
        }
    }


    /**
     * 删除portal setting
     *
     * @param portalSettingId the portal setting id.
     * @return the operation response of this del portal setting operation.
     */
    @Override
    public OperationResponse delPortalSetting(String portalSettingId) {

        String site = SiteHolder.getThreadSite();
        if (StringUtil.isEmpty(site)) {
            logger.warn("Invalid site.");
            return new OperationResponse(ResErrorCode.INVALID_SITE);
        }

        synchronized (LockRegistry.getLock(site)) {
            //get the portal setting to be deleted
            PortalSetting toBeRemovedPortalSetting = findPortalSettingInSite(portalSettingId, site);
            if (toBeRemovedPortalSetting == null) {
                logger.info("Find no PortalSetting with id={}", portalSettingId);
                return CommonResponses.SUCCESS;
            }

            //Radius计费Stop
            if ("External RADIUS Server".equals(toBeRemovedPortalSetting.getAuthType())) {
                RadiusAccountingSetting oldRadiusAcctSetting = toBeRemovedPortalSetting.getRadiusAcctSetting();
                if (oldRadiusAcctSetting != null && oldRadiusAcctSetting.isRadiusAcctEnable()) {
                    radiusService.stopAccountingByPortal(Arrays.asList(toBeRemovedPortalSetting));
                }
            }

            if (siteRepository.findBySiteName(site) == null) {
                logger.warn("Site {} doesn't exist.", site);
                LockRegistry.removeLock(site);
                return new OperationResponse(ResErrorCode.INVALID_SITE);
            }

            //del portal id for ssid
            List<Ssid> ssidList = ssidRepository.findByPortalId(portalSettingId);
            // Each SSID is saved unbound before it is refreshed, so the pushed record and the
            // guest invalidation see it without a portal.
            for (Ssid ssid : ssidList) {
                ssid.setPortalId(null);
                ssidRepository.save(ssid);
                refreshSsidForPortal(ssid);
            }

            // Here every stored picture id is released, whatever the background mode, unlike the
            // update path, which checks mode 1.
            if (!StringUtil.isEmpty(toBeRemovedPortalSetting.getBackgroundPictureId())) {
                setPictureTemp(toBeRemovedPortalSetting.getBackgroundPictureId(), true);
            }
            if (!StringUtil.isEmpty(toBeRemovedPortalSetting.getLogoPictureId())) {
                setPictureTemp(toBeRemovedPortalSetting.getLogoPictureId(), true);
            }
            if (toBeRemovedPortalSetting.getAdPictureIdList() != null) {
                for (String id : toBeRemovedPortalSetting.getAdPictureIdList()) {
                    setPictureTemp(id, true);
                }
            }

            //stack off policies
            stackOffPortalPolicies(toBeRemovedPortalSetting);

            if (toBeRemovedPortalSetting.getAuthType().equals("Facebook")) {
                facebookService.deleteAuthingDatasByPortalSettingId(toBeRemovedPortalSetting.getId());
            }

            portalSettingRepository.delete(portalSettingId);

            SiteHolder.needRefreshGlobalSetting(site);
        }

        return CommonResponses.SUCCESS;
    }

    /**
     * Looks up the id only among the portal records of the given site, so an id from another site
     * yields null. Empty arguments also return null without a query.
     */
    private PortalSetting findPortalSettingInSite(String portalSettingId, String site) {
        if (StringUtil.isEmpty(portalSettingId) || StringUtil.isEmpty(site)) {
            return null;
        }
        List<PortalSetting> portalSettings = portalSettingRepository.findBySiteAndKey(site, "portal");
        if (portalSettings == null) {
            return null;
        }
        for (PortalSetting portalSetting : portalSettings) {
            if (portalSettingId.equals(portalSetting.getId())) {
                return portalSetting;
            }
        }
        return null;
    }

    /**
     * The order matters to callers: the SSID record is refreshed first, then guests on that SSID
     * are invalidated so they must authenticate again under the new binding.
     */
    private void refreshSsidForPortal(Ssid ssid) {
        // refresh ssid record
        ssidEcspApi.refreshSsidRecordForPortal(ssid);
        //kick off guest
        guestService.invalidGuestsOfSsid(ssid);
    }

    /**
     * 获取portal setting
     *
     * @param portalSettingId the portal setting id.
     * @return the portal setting got.
     */
    @Override
    public PortalSetting getPortalSetting(String portalSettingId) {

        // Not limited to a site, so site checks must happen in the caller, as the JSON overload
        // does.
        PortalSetting portalSetting = portalSettingRepository.findOne(portalSettingId);

        if (portalSetting != null) {
            //set selectedSsid for portal
            List<Ssid> ssids = ssidRepository.findByPortalId(portalSetting.getId());
            // The selected SSID list is rebuilt from the SSID records rather than stored values.
            // The set drops duplicate names when several SSIDs share one, and the resulting order
            // is not fixed.
            Set<String> selectedSsids = new HashSet<>();
            for (Ssid ssid : ssids) {

                selectedSsids.add(ssid.getName());
            }
            portalSetting.setSelectedSsid(new ArrayList<>(selectedSsids));
        }

        return portalSetting;
    }


    @Override
    public OperationResponse addPortalSetting(ControlType controlType, JSONObject reqIn) {

        JSONObject params = reqIn.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_REQUEST;
        }

        PortalSetting portalSetting = JsonUtils.fromJson(params.toString(), PortalSetting.class);

        OperationResponse r = BeanValidator.validate(validator, portalSetting);
        if (!r.success()) {
            return r;
        }

        if (!validateAdSetting(portalSetting)) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }

        // The converted duration is narrowed to int, so values beyond int range would wrap.
        int portalAuthDuration = (int) SettingObjectCoverter.getAuthDuration(portalSetting);
        portalSetting.setAuthDuration(portalAuthDuration);

        return refreshPortalSetting(portalSetting);
    }

    @Override
    public OperationResponse modifyPortalSetting(ControlType controlType, JSONObject reqIn) {
        JSONObject params = reqIn.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_REQUEST;
        }

        PortalSetting portalSetting = JsonUtils.fromJson(params.toString(), PortalSetting.class);

        OperationResponse r = BeanValidator.validate(validator, portalSetting);
        if (!r.success()) {
            return r;
        }

        if (!validateAdSetting(portalSetting)) {
            logger.warn("Portal AD duration time or carouse interval is invalid.");
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }

        int portalAuthDuration = (int) SettingObjectCoverter.getAuthDuration(portalSetting);
        portalSetting.setAuthDuration(portalAuthDuration);

        return refreshPortalSetting(portalSetting);
    }

    /**
     * With ads enabled, the duration must lie in 1 to 30 and the carousel interval in 1 to 10,
     * both inclusive. For example, a duration of 31 or an interval of 0 fails. With ads disabled,
     * both values are zeroed so stale numbers are not stored.
     */
    private boolean validateAdSetting(PortalSetting portalSetting) {
        if (portalSetting.isAdEnable()) {
            if (portalSetting.getAdDurationTime() < PORTAL_AD_DURATION_MIN
                    || portalSetting.getAdDurationTime() > PORTAL_AD_DURATION_MAX
                    || portalSetting.getAdPictureCarouselInterval() < PORTAL_AD_INTERVAL_MIN
                    || portalSetting.getAdPictureCarouselInterval() > PORTAL_AD_INTERVAL_MAX) {
                return false;
            }
            return true;
        }
        portalSetting.setAdDurationTime(0);
        portalSetting.setAdPictureCarouselInterval(0);
        return true;
    }

    @Override
    public OperationResponse deletePortalSetting(ControlType controlType, JSONObject reqIn) {
        JSONObject params = reqIn.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_REQUEST;
        }

        // An absent portalId becomes an empty string through optString and is rejected here.
        String portalId = params.optString("portalId");
        if (StringUtil.isEmpty(portalId)) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }

        return delPortalSetting(portalId);
    }

    @Override
    public OperationResponse getPortalSetting(ControlType controlType, JSONObject reqIn) {
        JSONObject params = reqIn.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_REQUEST;
        }

        String portalId = params.optString("portalId");
        if (StringUtil.isEmpty(portalId)) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }

        String site = SiteHolder.getThreadSite();
        PortalSetting portalSetting = null;
        // The setting is returned only when it belongs to the thread's site. Otherwise the
        // response is still SUCCESS with a null setting.
        if (findPortalSettingInSite(portalId, site) != null) {
            portalSetting = getPortalSetting(portalId);
        }

        // For remote control, the default absolute background path is rewritten to a relative one.
        // Any other path is left as is.
        if (controlType == ControlType.REMOTE && portalSetting != null
                && "/theme/img/portal/background.jpg".equals(portalSetting.getBackgroundPath())) {
            portalSetting.setBackgroundPath("./theme/img/portal/background.jpg");
        }

        return new OperationResponse(ResErrorCode.SUCCESS, portalSetting);
    }

    @Override
    public List<PortalSetting> getRadiusPortalList(boolean isAccountingEnable) {
        // Spans all sites. The overload below restricts the same query to one site.
        return portalSettingRepository.findByAuthTypeAndRadiusAcctEnable("External RADIUS Server", isAccountingEnable);
    }

    @Override
    public List<PortalSetting> getRadiusPortalList(String site, boolean isAccountingEnable) {
        return portalSettingRepository.findBySiteAndAuthTypeAndRadiusAcctEnable(site, "External RADIUS Server", isAccountingEnable);
    }

    @Override
    public void deleteBySite(String site) {
        // The list is loaded before the delete, so picture ids are still known afterwards. Here
        // the picture files themselves are deleted from GridFS instead of being flagged temp.
        List<PortalSetting> portalSettings = portalSettingRepository.findBySiteAndKey(site, "portal");
        if (CollectionUtils.isEmpty(portalSettings)) {
            return;
        }
        for (PortalSetting portalSetting : portalSettings) {
            portalSettingRepository.deleteByKeyAndSite("portal", site);
            if (!StringUtil.isEmpty(portalSetting.getLogoPictureId())) {
                portalWebUIElementService.delPictureFileFromGridfs(portalSetting.getLogoPictureId());
            }
            if (!StringUtil.isEmpty(portalSetting.getBackgroundPictureId())) {
                portalWebUIElementService.delPictureFileFromGridfs(portalSetting.getBackgroundPictureId());
            }
            if (!CollectionUtils.isEmpty(portalSetting.getAdPictureIdList())) {
                for (String pictureId : portalSetting.getAdPictureIdList()) {
                    if (!StringUtil.isEmpty(pictureId)) {
                        portalWebUIElementService.delPictureFileFromGridfs(pictureId);
                    }
                }
            }
        }
    }

    /**
     * Every selected name must match at least one SSID in the site. For a new setting (no id),
     * every matching SSID must be unbound. For an existing one, each must be unbound or already
     * bound to this setting. For example, editing portal P with SSID A bound to P and B bound to Q
     * fails on B.
     */
    private OperationResponse checkSsidBinding(PortalSetting portalSetting, String site) {
        //get the Ssid to be bound
        List<String> ssidNameList = portalSetting.getSelectedSsid();
        if (CollectionUtils.isEmpty(ssidNameList)) {
            logger.warn("Failed to add/modify portalSetting{},portalSetting.ssid is null.", portalSetting.getPortalName());
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        for (String ssidName : ssidNameList) {
            List<Ssid> ssids = ssidRepository.findByNameAndSite(ssidName, site);
            if (CollectionUtils.isEmpty(ssids)) {
                logger.warn("Failed to add portalSetting {},Ssid {} don't exist.", portalSetting.getPortalName(), ssidName);
                return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
            }
            if (StringUtil.isEmpty(portalSetting.getId())) {
                for (Ssid ssid : ssids) {
                    if (ssid.getPortalId() != null) {
                        logger.warn("Failed to add portalSetting {},Ssid {} is binded.", portalSetting.getPortalName(), ssid.getName());
                        return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
                    }
                }
            } else {
                for (Ssid ssid : ssids) {
                    // Several SSIDs may share a name, so each match is checked, not just the
                    // first.
                    if (ssid.getPortalId() == null || ssid.getPortalId().equals(portalSetting.getId())) {
                        continue;
                    } else {
                        logger.warn("Failed to modify portalSetting {},Ssid {} is binded.", portalSetting.getPortalName(), ssid.getName());
                        return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
                    }
                }
            }
        }
        return new OperationResponse(ResErrorCode.SUCCESS);
    }

}
