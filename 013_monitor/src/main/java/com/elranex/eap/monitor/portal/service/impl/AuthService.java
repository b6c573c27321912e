/*
 * Decides whether a captive-portal client may reach the internet, and records or revokes that
 * access. auth() resolves the SSID for the AP and the SSID's portal setting, checks that the
 * requested auth type matches the portal's, then sends the request to a handler for that type. The
 * no-auth and simple-password paths call addAuthInfo directly, which builds a Guest from the AP,
 * its WLAN group and the SSID and hands it to the guest service; the voucher, local-user, SMS and
 * RADIUS handlers delegate to their own services and write an event log on success. The revoke
 * paths ask the guest service to unauthorize first and touch the client service only after that
 * succeeds; addAuthInfo and the handlers read the site from SiteHolder.getThreadSite(), so the
 * caller must set it first.
 */
package com.elranex.eap.monitor.portal.service.impl;

import com.elranex.eap.builder.SettingObjectCoverter;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.domain.eap.bean.ClientRateLimitSetting;
import com.elranex.eap.domain.globalsetting.PortalSetting;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.globalsetting.WlanGroup;
import com.elranex.eap.domain.hotspot.LocalUser;
import com.elranex.eap.domain.portal.AuthInfo;
import com.elranex.eap.domain.portal.FacebookAuthingData;
import com.elranex.eap.domain.portal.Guest;
import com.elranex.eap.domain.portal.bean.RadiusClientInfo;
import com.elranex.eap.domain.sms.SmsToken;
import com.elranex.eap.eventlog.EventType;
import com.elranex.eap.eventlog.OmadaLogWriter;
import com.elranex.eap.monitor.cloud.clouduser.service.CloudUserService;
import com.elranex.eap.monitor.globalsetting.repo.SsidRepository;
import com.elranex.eap.monitor.globalsetting.repo.WlanGroupRepository;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingServiceI;
import com.elranex.eap.monitor.globalsetting.service.ISsidOverrideService;
import com.elranex.eap.monitor.globalsetting.service.SsidSettingServiceI;
import com.elranex.eap.monitor.hotspot.service.LocalUserServiceI;
import com.elranex.eap.monitor.hotspot.service.VoucherServiceI;
import com.elranex.eap.monitor.kickout.DayBounds;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.monitor.monitor.service.ClientServiceI;
import com.elranex.eap.monitor.monitor.service.impl.ApService;
import com.elranex.eap.monitor.portal.service.AuthServiceI;
import com.elranex.eap.monitor.portal.service.GuestServiceI;
import com.elranex.eap.monitor.portal.service.RadiusServiceI;
import com.elranex.eap.monitor.portal.service.SMSServiceI;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.common.StringUtil;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@KeepClass
public class AuthService implements AuthServiceI {

    @Autowired
    private ApRepository apRepo;

    @Autowired
    private SsidRepository ssidRepository;

    @Autowired
    private WlanGroupRepository wlanGroupRepository;

    private GuestServiceI guestService;

    private ApService apService;

    private ClientServiceI clientService;

    private VoucherServiceI voucherService;

    private LocalUserServiceI localUserService;

    private SMSServiceI smsService;

    private GlobalSettingServiceI globalSettingService;

    private SsidSettingServiceI ssidSettingService;

    private CloudUserService cloudUserService;

    private ISsidOverrideService ssidOverrideService;

    private RadiusServiceI radiusService;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    public void setGuestService(GuestServiceI guestService) {
        this.guestService = guestService;
    }

    public void setApService(ApService apService) {
        this.apService = apService;
    }

    public void setApRepo(ApRepository apRepo) {
        this.apRepo = apRepo;
    }

    public void setClientService(ClientServiceI clientService) {
        this.clientService = clientService;
    }

    public void setVoucherService(VoucherServiceI voucherService) {
        this.voucherService = voucherService;
    }

    public void setLocalUserService(LocalUserServiceI localUserService) {
        this.localUserService = localUserService;
    }

    public void setSmsService(SMSServiceI smsService) {
        this.smsService = smsService;
    }

    public void setGlobalSettingService(GlobalSettingServiceI globalSettingService) {
        this.globalSettingService = globalSettingService;
    }

    public void setSsidSettingService(SsidSettingServiceI ssidSettingService) {
        this.ssidSettingService = ssidSettingService;
    }

    public void setSsidRepository(SsidRepository ssidRepository) {
        this.ssidRepository = ssidRepository;
    }

    public void setCloudUserService(CloudUserService cloudUserService) {
        this.cloudUserService = cloudUserService;
    }

    public void setRadiusService(RadiusServiceI radiusService) {
        this.radiusService = radiusService;
    }

    public void setSsidOverrideService(ISsidOverrideService ssidOverrideService) {
        this.ssidOverrideService = ssidOverrideService;
    }

    /**
     * Rejects the request before any credential check when the SSID is missing, has no portal, or
     * the portal has no setting. It also rejects when the portal's configured type, converted by
     * SettingObjectCoverter.getAuthType, differs from the requested one. For example, if the
     * portal's type converts to 3 (voucher), a request with authType 1 gets INVALID_AUTH_TYPE and
     * its password is never looked at. authType must be non-null because intValue() is called on
     * it.
     */
    @Override    
    //request client authorization to access internet
    public OperationResponse auth(AuthInfo authInfo) {
        // The lookup takes the AP into account, so a per-AP override of the SSID decides whether a
        // portal applies.
        Ssid ssid = ssidOverrideService.getSsidObjectWithOverride(authInfo.getAp(),authInfo.getSsid());                            
        if (ssid == null || !ssid.portalIdExist()) {
            logger.warn("Cannot find ssid or ssid is not portal enabled for ap={}, ssid={}", authInfo.getAp(), authInfo.getSsid());
            return new OperationResponse(ResErrorCode.RESOURCE_NOT_FOUND);
        }
        PortalSetting portalSetting = globalSettingService.getPortalSetting(ssid.getPortalId());

        if (portalSetting == null) {
            logger.warn("Failed to find the matched portal setting based on authentication info.");
            return new OperationResponse(ResErrorCode.RESOURCE_NOT_FOUND);
        }
        if (SettingObjectCoverter.getAuthType(portalSetting.getAuthType()) != authInfo.getAuthType().intValue()) {
            logger.warn("Invalid Auth Type.");
            return new OperationResponse(ResErrorCode.INVALID_AUTH_TYPE);
        }

        // Runs for every request that passed the checks above, whatever its auth type.
        guestService.checkGuestOverLimit();
        // Time is in epoch seconds, and authDuration is added to it directly, so it counts as
        // seconds. With now = 1,000,000 and authDuration = 3600, the guest's end time is
        // 1,003,600.
        long currentTimestamp = System.currentTimeMillis() / 1000;
        switch (authInfo.getAuthType()) {
            case 0: // no authentication
                return addAuthInfo(authInfo, currentTimestamp + portalSetting.getAuthDuration());
            case 1: // simple password
                // An exact, case-sensitive match; a null submitted password gives WRONG_PASSWORD,
                // because equals(null) is false.
                if (portalSetting.getPassword().equals(authInfo.getSimplePassword())) {
                    return addAuthInfo(authInfo, currentTimestamp + portalSetting.getAuthDuration());
                } else {
                    return new OperationResponse(ResErrorCode.WRONG_PASSWORD);
                }
            case 2: // radius server
                return handleRadiusAuth(authInfo, portalSetting);
            case 3: // voucher
                return handleVoucherAuth(authInfo);
            // There is no case 4, so authType 4 falls through to default and gets
            // INVALID_AUTH_TYPE.
            case 5: // local user
                return handleLocalUserAuth(authInfo);
            case 6: // sms
                return handleSmsAuth(authInfo);
            default:
                logger.warn("Invalid Auth Type {}", authInfo.getAuthType());
                return new OperationResponse(ResErrorCode.INVALID_AUTH_TYPE);

        }
    }

    /**
     * The client is looked up by id. The guest service's unAuthorize decides the outcome; only on
     * success is the client unauthorized by MAC and SSID and marked disconnected. On failure the
     * client state is left as it was and the failing response is returned.
     */
    @Override
    public OperationResponse unAuth(String id) {
        Client client = clientService.getClient(id);
        if (client == null) {
            logger.warn("UnAuth client not found by clientId : " + id);
            return new OperationResponse(ResErrorCode.CLIENT_NOT_FOUND);
        }
        clientService.refreshInformedClientIfNecessary(client.getSite(), client.getMac());
        OperationResponse response = guestService.unAuthorize(client);
        if (response.success()) {
            // This path passes true as the fourth argument, while unAuthNonExistClient and
            // unauthGuestClient pass false.
            clientService.unauth(client.getMac(), client.getSsid(), null, true);
            clientService.changeClientStatus2Disconnected(client.getSite(), client.getMac());
        } else {
            logger.warn("unAuth client Fail: {} ", client.toString());
        }
        return response;
    }

    /**
     * Works from the MAC, SSID and AP recorded in the authing data instead of a stored client.
     * Once the input is non-null it always returns SUCCESS, even when the reconnect is skipped.
     */
    @Override
    public OperationResponse unAuthNonExistClient(FacebookAuthingData authingData) {
        if (authingData == null) {
            logger.warn("Invalid input: authingData is null");
            return CommonResponses.INVALID_REQUEST;
        }

        clientService.unauth(authingData.getClientMac(), authingData.getSsid(), null, false);
        // The client is reconnected only when its AP still exists and is still in the site
        // recorded in the authing data; otherwise the skip is only logged at debug level.
        Ap ap = apService.getApByMac(authingData.getAp());
        if (ap != null) {
            if (ap.getSite().equals(authingData.getSite())) {
                clientService.reconnect(authingData.getClientMac(), authingData.getAp());
            } else {
                logger.debug("site of ap {} had been changed", ap.getMac());
            }
        } else {
            logger.debug("Ap {} not exist now", authingData.getAp());
        }

        return CommonResponses.SUCCESS;
    }

    /**
     * A guest already marked invalid is treated as done and returns SUCCESS without contacting
     * anything. Otherwise the client is unauthorized and reconnected only if the guest service
     * reports the unauthorize worked. The response is SUCCESS in both cases once the guest is
     * found.
     */
    @Override
    //Disconnect a guest from current network
    public OperationResponse disconnect(String id) {
        Guest guest = guestService.findById(id);
        if (guest == null) {
            logger.warn("disconnect guest not found by id {}", id);
            return CommonResponses.INVALID_REQUEST;
        }

        if (!guest.getIsValid()) {
            logger.debug("disconnect guest is invalid guest {}", id);
            return CommonResponses.SUCCESS;
        }

        clientService.refreshInformedClientIfNecessary(guest.getSite(), guest.getClientMac());
        if (guestService.unAuthorize(guest)) {
            unauthGuestClient(guest);
            String clientMac = guest.getClientMac();
            // MACs are changed to upper case and dash-separated before the reconnect:
            // "aa:bb:cc:dd:ee:ff" becomes "AA-BB-CC-DD-EE-FF". A MAC without colons is passed on
            // unchanged, and a null MAC is passed as null.
            if (clientMac != null && clientMac.contains(":")) {
                clientMac = 
                    clientMac.toUpperCase(Locale.ROOT).replace(':', '-');
            }
            clientService.reconnect(clientMac);
        }

        return CommonResponses.SUCCESS;
    }

    /**
     * Unlike disconnect, this returns the guest service's own response and does not reconnect the
     * client afterwards. The client is unauthorized only when the kick-out succeeds.
     */
    @Override
    public OperationResponse kickoutHotspotGuest(Guest guest) {
        if (guest == null) {
            logger.warn("AuthService kickoutHotspotGuest guest is null.");
            return CommonResponses.INVALID_REQUEST;
        }
        
        clientService.refreshInformedClientIfNecessary(guest.getSite(), guest.getClientMac());
        OperationResponse response = guestService.kickOutHotspotGuest(guest);
        if(response.success()) {
            unauthGuestClient(guest);
        }
        
        return response;
    }
    
    /**
     * Each handler below follows the same pattern: it delegates the credential check to its
     * service, writes a success event log, and returns the service's response unchanged. Failures
     * are neither logged nor altered here. The event arguments are the client name, the voucher
     * code, the SSID and the AP name.
     */
    private OperationResponse handleVoucherAuth(AuthInfo authInfo) {
        OperationResponse res = voucherService.handleAuthHotspot(authInfo);
        if (res.success()) {
            String clientName = clientService
                    .getClientName(authInfo.getCid(), SiteHolder.getThreadSite());
            OmadaLogWriter.write(SiteHolder.getThreadSite(), EventType.CLIENT_PORTAL_VOUCHER_AUTH_SUCCESS, 
                    new Object[]{clientName, authInfo.getVoucherCode(), 
                        authInfo.getSsid(), apService.getApNameByMac(authInfo.getAp())});
        }
        
        return res;
    }
    
    /**
     * The SMS success event carries no credential, only the client name, the SSID and the AP name.
     */
    private OperationResponse handleSmsAuth(AuthInfo authInfo) {
        OperationResponse res = smsService.handleAuth(authInfo);
        if (res.success()) {
            String clientName = clientService
                    .getClientName(authInfo.getCid(), SiteHolder.getThreadSite());
            OmadaLogWriter.write(SiteHolder.getThreadSite(), EventType.CLIENT_PORTAL_SMS_AUTH_SUCCESS,
                    new Object[]{clientName, authInfo.getSsid(),
                        apService.getApNameByMac(authInfo.getAp())});
        }
        
        return res;
    }

    /**
     * The event carries the submitted username between the client name and the SSID.
     */
    private OperationResponse handleLocalUserAuth(AuthInfo authInfo) {
        OperationResponse res = localUserService.handleLocalUserAuth(authInfo);
         if (res.success()) {
            String clientName = clientService
                    .getClientName(authInfo.getCid(), SiteHolder.getThreadSite());
            OmadaLogWriter.write(SiteHolder.getThreadSite(), EventType.CLIENT_PORTAL_LOCAL_USER_AUTH_SUCCESS,
                    new Object[]{clientName, authInfo.getUsername(),
                        authInfo.getSsid(), apService.getApNameByMac(authInfo.getAp())});
        }
         
         return res;
    }    
    
    /**
     * The RADIUS handler is the only one that receives the portal setting, which auth() already
     * loaded, and passes it to the RADIUS service.
     */
    private OperationResponse 
        handleRadiusAuth(AuthInfo authInfo, PortalSetting portalSetting) {
        OperationResponse res = radiusService.authenticate(authInfo, portalSetting);
        if (res.success()) {
            String clientName = clientService
                    .getClientName(authInfo.getCid(), SiteHolder.getThreadSite());
            OmadaLogWriter.write(SiteHolder.getThreadSite(), EventType.CLIENT_PORTAL_RADIUS_AUTH_SUCCESS,
                    new Object[]{clientName, authInfo.getUsername(),
                        authInfo.getSsid(), apService.getApNameByMac(authInfo.getAp())});
        }
        
        return res;
    }    

    /**
     * Uses the SSID name stored on the guest, and passes false as the fourth argument.
     */
    private void unauthGuestClient(Guest guest) {
        clientService.unauth(guest.getClientMac(), guest.getSsidName(), null, false);
    }

    /**
     * Returns INVALID_REQUEST without a thread site, and RESOURCE_NOT_FOUND when the AP, its WLAN
     * group, the SSID, or the SSID's portal is missing. Only a fully built guest reaches
     * guestService.addGuestInfo, so a rejected request saves nothing.
     */
    @Override
    //Record client authorization information
    public OperationResponse addAuthInfo(AuthInfo authInfo, Long endTime) {
        String site = SiteHolder.getThreadSite();
        if (site == null) {
            return CommonResponses.INVALID_REQUEST;
        }
        Guest guest = new Guest();
        Ap ap = apService.getApByMac(authInfo.getAp());
        if (ap == null) {
            logger.warn("Qeury Info Error: no Ap existed with MAC: " + authInfo.getAp());
            return new OperationResponse(ResErrorCode.RESOURCE_NOT_FOUND);
        }
        String wlanId = ap.getWlanId();
        WlanGroup wlanGroup = wlanGroupRepository.findByWlanId(wlanId);
        if (wlanGroup == null) {
            logger.error("Failed to find wlangroup {} for ap {}", wlanId, ap.getMac());
            return new OperationResponse(ResErrorCode.RESOURCE_NOT_FOUND);
        }
        String wlanName = wlanGroup.getName();
        
        // The plain SSID is tried first and the overridden one second, and guest.override records
        // which lookup matched.
        Ssid ssid = ssidOverrideService.getSsid(false, authInfo.getSsid(), ap);
        if (ssid == null) {
            logger.debug("Cann't find ssid {} for ap {}, going to check override",
                    authInfo.getSsid(), ap.getMac());
            ssid = ssidOverrideService.getSsid(true, authInfo.getSsid(), ap);
            if (ssid == null) {
                logger.info("Cann't find ssid {} for ap {}",
                        authInfo.getSsid(), ap.getMac());
                return new OperationResponse(ResErrorCode.RESOURCE_NOT_FOUND);
            }
            guest.setOverride(true);
        } else {
            guest.setOverride(false);
        }
        
        if (!ssid.portalIdExist()) {
            logger.warn("ssid {} is not portal enabled", ssid.getName());
            return new OperationResponse(ResErrorCode.RESOURCE_NOT_FOUND);
        }

        guest.setAuthType(authInfo.getAuthType());
        guest.setApMac(authInfo.getAp());
        // Both lastUpTime and start are epoch seconds, taken by two separate clock reads.
        guest.setLastUpTime(CommonUtils.currentSeconds());
        guest.setClientMac(authInfo.getCid());
        guest.setIsValid(true);
        guest.setRadioId(authInfo.getrId());
        guest.setSsidName(authInfo.getSsid());
        guest.setSsidId(ssid.getIdInt());

        guest.setStart(System.currentTimeMillis() / 1000);
        // endTime is stored exactly as given and may be null, since it is a Long.
        guest.setEnd(endTime);
        guest.setSite(site);
        guest.setWlanId(wlanId);
        guest.setWlanName(wlanName);

        if (authInfo.getAuthType().intValue() == 0) {
            PortalSetting portalSetting = globalSettingService.getPortalSetting(ssid.getPortalId());
            if (portalSetting == null) {
                return new OperationResponse(ResErrorCode.RESOURCE_NOT_FOUND);
            }
            // A null daily-limit flag counts as off. When the flag is on, the request is refused
            // if this client MAC has an earlier guest of the same auth type on any SSID that
            // shares this portal and started within today's bounds. For example, if SSIDs A and B
            // share portal P and the client authenticated on A at 09:00 today, a new request on B
            // today returns DAILY_LIMIT_REACHED.
            if (Boolean.TRUE.equals(portalSetting.getDailyLimitEnable())) {
                List<Ssid> ssidList = ssidRepository.findByPortalId(ssid.getPortalId());
                List<Guest> guestList = guestService.getGuestList(authInfo.getAuthType(),
                        authInfo.getCid());
                if (ssidList != null && guestList != null
                        && ssidList.size() > 0 && guestList.size() > 0) {
                    for (Ssid ssidElem : ssidList) {
                        for (Guest guestItem : guestList) {
                            // The SSID ids are compared with equals rather than ==, so two equal
                            // ids held in different objects still match.
                            if (ssidElem.getIdInt().equals(guestItem.getSsidId())
                                    && guestItem.getStart() >= DayBounds.todayStart()
                                    && guestItem.getStart() <= DayBounds.todayEnd()) {
                                return new OperationResponse(ResErrorCode.DAILY_LIMIT_REACHED);
                            }
                        }
                    }
                }
            }
        } else if (authInfo.getAuthType().intValue() == 3) {
            guest.setVoucherCode(authInfo.getVoucherCode());
            // The voucher object is fetched by the same code that is stored on the guest.
            guest.setVoucher(voucherService.getVoucherByCode(authInfo.getVoucherCode()));
        } else if (authInfo.getAuthType().intValue() == 5) {
            LocalUser localUser = localUserService.getUserByUserNameAndSite(authInfo.getUsername(),
                    site);
            if (localUser == null) {
                return new OperationResponse(ResErrorCode.RESOURCE_NOT_FOUND);
            }
            guest.setLocalUserId(localUser.getId());
            guest.setLocalUser(localUser);
        } else if (authInfo.getAuthType().intValue() == 6) {
            // The token is looked up by phone number, site and SSID id, and stored even if the
            // lookup returns null.
            SmsToken smsToken = smsService.getSmsTokenByPhoneNumberAndSiteAndSsidId(authInfo.getPhoneNumber(),
                                site, ssid.getIdInt());
            guest.setPhoneNumber(authInfo.getPhoneNumber());
            guest.setSmsToken(smsToken);
        } else if (authInfo.getAuthType().intValue() == 2) {
            // The accounting record starts in the START phase, and the last interim-update time
            // equals the start time. Rate limits and the session fields are copied from the auth
            // info, and the expiry is the same endTime as the guest.
            if (authInfo.getRadiusAccountingEnable()) {
                RadiusClientInfo clientInfo = new RadiusClientInfo();
                clientInfo.setAcctEnable(true);
                clientInfo.setAcctPhase(RadiusClientInfo.AccountingPhase.START.getPhase());
                clientInfo.setStartTime(CommonUtils.currentSeconds());
                clientInfo.setInterimUpdateLastTime(clientInfo.getStartTime());
                clientInfo.setUsedGuestLastUpTime(0L);
                clientInfo.setUsername(authInfo.getUsername());
                clientInfo.setAcctSessionId(authInfo.getAcctSessionId());
                clientInfo.setIdleTimeout(authInfo.getIdleTimeout());
                clientInfo.setAcctInterimInterval(authInfo.getInterimInterval());
                clientInfo.setFramedIp(authInfo.getCip());
                clientInfo.setDownLimit(authInfo.getDownLimit());
                clientInfo.setUpLimit(authInfo.getUpLimit());
                clientInfo.setExpiredTime(endTime);
                ClientRateLimitSetting rateLimitSetting = new ClientRateLimitSetting();
                rateLimitSetting.setDownloadRateLimit(authInfo.getBandwidthMaxDown());
                rateLimitSetting.setUploadRateLimit(authInfo.getBandwidthMaxUp());
                clientInfo.setClientRateLimitSetting(rateLimitSetting);
                PortalSetting portalSetting = globalSettingService.getPortalSetting(ssid.getPortalId());
                if (portalSetting == null) {
                    return new OperationResponse(ResErrorCode.RESOURCE_NOT_FOUND);
                }
                
                // The record is attached to the guest before accountingStart, so that call sees
                // it. The phase moves to INTERIM_UPDATE only when accountingStart returns SUCCESS;
                // otherwise it stays START.
                guest.setRadiusClientInfo(clientInfo);
                if (radiusService.accountingStart(guest, portalSetting) == ResErrorCode.SUCCESS) {
                    clientInfo.setAcctPhase(RadiusClientInfo.
                            AccountingPhase.INTERIM_UPDATE.getPhase());
                }
            }
        }

        // The guest is saved together with the AP MAC, and the guest service's response is the
        // result.
        return guestService.addGuestInfo(guest, authInfo.getAp());
    }

    /**
     * Expects a body such as {"params":{"guestId":"g1"}}, which becomes disconnect("g1"). A
     * missing params object, or an empty or missing guestId, gives INVALID_REQUEST.
     */
    @Override
    public OperationResponse disconnectHotSpotGuest(ControlType type, JSONObject req) {
        JSONObject body = req.optJSONObject("params");
        if (body == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_REQUEST;
        }

        String id = body.optString("guestId", null);
        if (StringUtil.isEmpty(id)) {
            return CommonResponses.INVALID_REQUEST;
        }

        return disconnect(id);
    }
}
