/*
 * Implements portal authorization. auth resolves the SSID, using per-AP overrides where present,
 * loads its portal setting, and checks that the requested auth type matches the portal's before
 * dispatching by type. Voucher, SMS and local-user checks are delegated to their services; the
 * no-authentication and password cases end in addAuthInfo, which builds and stores a Guest record.
 * The SMS service calls back into addAuthInfo and kickoutHotspotGuest, so the two services depend
 * on each other. unAuth, disconnect and kickoutHotspotGuest change the guest's state through the
 * guest service first, and only on success push a client-control operation to the AP.
 */
package com.elranex.eap.monitor.portal.service.impl;

import com.elranex.eap.builder.SettingObjectCoverter;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.cloud.CloudUser;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.domain.eap.bean.SsidOverride;
import com.elranex.eap.domain.eapsetting.ClientControl;
import com.elranex.eap.domain.globalsetting.PortalSetting;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.hotspot.LocalUser;
import com.elranex.eap.domain.portal.AuthInfo;
import com.elranex.eap.domain.portal.FacebookAuthingData;
import com.elranex.eap.domain.portal.Guest;
import com.elranex.eap.domain.sms.SmsToken;
import com.elranex.eap.monitor.kickout.DayBounds;
import com.elranex.eap.monitor.cloud.clouduser.service.CloudUserService;
import com.elranex.eap.monitor.cloud.network.CloudHelper;
import com.elranex.eap.monitor.globalsetting.repo.SsidRepository;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingService;
import com.elranex.eap.monitor.globalsetting.service.SsidService;
import com.elranex.eap.monitor.hotspot.service.LocalUserServiceI;
import com.elranex.eap.monitor.hotspot.service.VoucherServiceI;
import com.elranex.eap.monitor.monitor.event.Eventer;
import com.elranex.eap.monitor.monitor.event.EventerFactory;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.monitor.monitor.service.ClientService;
import com.elranex.eap.monitor.monitor.service.impl.ApService;
import com.elranex.eap.monitor.portal.service.GuestServiceI;
import com.elranex.eap.monitor.portal.service.PortalAuthService;
import com.elranex.eap.monitor.portal.service.SmsAuthService;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.common.StringUtil;

import java.util.List;
import java.util.Locale;

import net.sf.json.JSONObject;

import org.apache.shiro.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("authService")
public class AuthService implements PortalAuthService {
    @Autowired
    private GuestServiceI guestService;
    @Autowired
    private ApService apService;
    @Autowired
    private ApRepository apRepository;
    @Autowired
    private ClientService clientService;
    @Autowired
    private VoucherServiceI voucherService;
    @Autowired
    private LocalUserServiceI localUserService;
    @Autowired
    private SmsAuthService authHandler;
    @Autowired
    private GlobalSettingService portalSettingService;
    @Autowired
    private SsidService ssidService;
    @Autowired
    private SsidRepository ssidRepository;
    @Autowired
    private CloudUserService cloudUserService;

    private final Logger logger = LoggerFactory.getLogger(getClass());
    
    /**
     * Shared static event logger; only disconnectHotSpotGuest writes to it, recording who
     * disconnected which guest.
     */
    private static final Eventer auditLog = EventerFactory.getLogEventer();

    @Override
    public OperationResponse auth(AuthInfo authInfo) {
        // The AP, SSID name and radio must resolve to an SSID with an existing portal setting.
        Ssid ssid = getSsidObjectWithOverride(authInfo.getAp(), authInfo.getSsid(), authInfo.getrId());
        if (ssid == null) {
            logger.warn("Failed to find ssid");
            return new OperationResponse(ResErrorCode.INVALID_AUTH_INFO);
        }
        PortalSetting portalSetting = portalSettingService.getPortalSetting(ssid.getPortalId());
        if (portalSetting == null) {
            return new OperationResponse(ResErrorCode.INVALID_AUTH_INFO);
        }

        // The portal's stored auth type is converted before comparing, and a client submitting a
        // different method than the portal uses is refused before any credential check runs.
        if (SettingObjectCoverter.getAuthType(portalSetting.getAuthType()) != authInfo.getAuthType()) {
            logger.warn("Invalid Auth Type.");
            return new OperationResponse(ResErrorCode.INVALID_AUTH_TYPE);
        }

        // Epoch seconds. For types 0 and 1 the session end is now plus the portal's auth duration,
        // e.g. now 1000 and duration 3600 give an end of 4600.
        Long now = System.currentTimeMillis() / 1000;
        switch (authInfo.getAuthType()) {
            case 3: // hotspot voucher
                return authHotspot(authInfo);

            case 6: // sms
                return authPortal(authInfo);

            case 0: // no authentication
                return addAuthInfo(authInfo, now + portalSetting.getAuthDuration());

            case 1: // simple password
                // The portal's password is the receiver of equals, so a missing submitted password
                // simply fails the comparison.
                if (portalSetting.getPassword().equals(authInfo.getSimplePassword())) {
                    return addAuthInfo(authInfo, now + portalSetting.getAuthDuration());
                }
                return new OperationResponse(ResErrorCode.INVALID_SIMPLE_PASSWORD);

            // Type 7 yields a null response rather than an error code, so callers of auth must
            // handle null.
            case 7:
                return authNotSupported(authInfo);

            case 5: // local user
                return authLocalUser(authInfo);

            default:
                logger.warn("Invalid Auth Type.");
                return new OperationResponse(ResErrorCode.INVALID_AUTH_TYPE);
        }
    }

    @Override
    public OperationResponse unAuth(String clientId) {
        // The client must still be known to the client service; unAuthNonExistClient covers the
        // case where it is not.
        Client client = clientService.getClient(clientId);
        if (client == null) {
            logger.warn("UnAuth client not found by clientId : " + clientId);
            return new OperationResponse(ResErrorCode.CLIENT_NOT_FOUND);
        }

        // Control code 3 and the reconnect are sent only after the guest service reports success;
        // on failure nothing reaches the AP.
        OperationResponse response = new OperationResponse(guestService.unAuthorize(client));
        if (response.success()) {
            ClientControl control = new ClientControl();
            control.setClientMac(client.getMac());
            control.setSsid(client.getSsid());
            control.setRadioId(client.getRadioId());
            control.setOperation(3);
            clientService.sendClientOperation(control, null);
            clientService.reconnect(client.getMac());
        } else {
            logger.warn("unAuth client Fail: {} ", client.toString());
        }

        return response;
    }

    @Override
    public OperationResponse unAuthNonExistClient(FacebookAuthingData authingData) {
        if (authingData == null) {
            logger.warn("Invalid input: authingData is null");
            return CommonResponses.INVALID_PARAMETER;
        }
        // The control operation uses the MAC, SSID and radio recorded in the authing data and is
        // always sent, whether or not the AP is still known.
        ClientControl control = new ClientControl();
        control.setClientMac(authingData.getClientMac());
        control.setSsid(authingData.getSsid());
        control.setRadioId(authingData.getRid());
        control.setOperation(3);
        clientService.sendClientOperation(control, null);
        Ap ap = apService.getApByMac(authingData.getAp());
        if (ap != null) {
            // The reconnect is issued only when the AP still exists and still belongs to the site
            // recorded in the authing data.
            if (ap.getSite().equals(authingData.getSite())) {
                clientService.reconnect(authingData.getClientMac(), authingData.getAp());
            } else {
                logger.debug("site of ap {} had been changed", ap.getMac());
            }
        }
        else {
            logger.debug("Ap {} not exist now", authingData.getAp());
        }
        return CommonResponses.SUCCESS;
    }

    @Override
    public OperationResponse disconnect(String guestId) {
        Guest guest = guestService.findById(guestId);

        if (guest == null) {
            logger.debug("disconnect guest not found by id:" + guestId);
            return CommonResponses.INVALID_PARAMETER;
        }
        
        // A guest that is already invalid counts as disconnected: SUCCESS is returned and the AP
        // is not contacted.
        if (guest.getIsValid() != true) {
            logger.debug("disconnect guest is invalid guest:" + guest.toString());
            return CommonResponses.SUCCESS;
        }

        // The AP is contacted only if the guest service actually unauthorized the guest; SUCCESS
        // is returned either way.
        if (guestService.unAuthorize(guestId)) {
            kickOutClient(guest);
            String clientMac = guest.getClientMac();
            // The MAC is normalized before the reconnect, e.g. aa:bb:cc:dd:ee:ff becomes
            // AA-BB-CC-DD-EE-FF; a MAC without colons is passed unchanged.
            if (clientMac != null && clientMac.contains(":")) {
                clientMac =  clientMac.toUpperCase(Locale.ROOT).replace(':', '-');
            }
            clientService.reconnect(clientMac);
        }

        return CommonResponses.SUCCESS;
    }

    @Override
    public OperationResponse kickoutHotspotGuest(Guest guest) {
        if (guest == null) {
            logger.warn("AuthService kickoutHotspotGuest guest is null.");
            return CommonResponses.INVALID_PARAMETER;
        }

        // Unlike disconnect, this returns the guest service's own result and sends the control
        // operation without asking for a reconnect.
        OperationResponse kickResponse = new OperationResponse(guestService.kickOutHotspotGuest(guest.getId()));
        if (kickResponse.success()) {
            kickOutClient(guest);
        }

        return kickResponse;
    }

    private OperationResponse authHotspot(AuthInfo authInfo) {
        return new OperationResponse(voucherService.handleAuthHotspot(authInfo));
    }

    private OperationResponse authPortal(AuthInfo authInfo) {
        return authHandler.handleAuth(authInfo);
    }

    private OperationResponse authNotSupported(AuthInfo authInfo) {
        // Return null to tell the caller this feature is  not supported.
        return null;
    }

    private OperationResponse authLocalUser(AuthInfo authInfo) {
        return new OperationResponse(localUserService.handleLocalUserAuth(authInfo));
    }

    /**
     * Builds the control operation from the MAC, SSID name and radio stored on the Guest, so no
     * live client lookup is needed.
     */
    private void kickOutClient(Guest validGuest) {
        ClientControl cc = new ClientControl();
        cc.setClientMac(validGuest.getClientMac());
        cc.setSsid(validGuest.getSsidName());
        cc.setRadioId(validGuest.getRadioId());
        cc.setOperation(3);
        clientService.sendClientOperation(cc, null);
    }

    /**
     * Add authInfo into local, some info about Monitor authInfo.
     *
     * @param authInfo Authorize info from Ap
     * @return Auth success or not.
     */
    @Override
    public OperationResponse addAuthInfo(AuthInfo authInfo, Long endTime) {
        // A site must be bound to the current thread. It is stored on the guest and used for the
        // local-user and SMS token lookups.
        String site = SiteHolder.getThreadSite();
        if (site == null) {
            return CommonResponses.INVALID_PARAMETER;
        }

        Guest guest = new Guest();
        String wlanId;
        String wlanName;
        Ap ap = this.apService.getApDetail(authInfo.getAp());

        if (ap == null) {
            logger.debug("Qeury Info Error: no Ap existed with MAC: " + authInfo.getAp());
            return new OperationResponse(ResErrorCode.INVALID_AUTH_INFO);
        }
        // Radio 0 selects the AP's 2G WLAN group and name; any other radio id selects the 5G ones.
        wlanId = authInfo.getrId() == 0 ? ap.getWlanGroupId2G() : ap.getWlanGroupId5G();
        wlanName = authInfo.getrId() == 0 ? ap.getWlan2g() : ap.getWlan5g();
        Ssid ssid = this.ssidService.getSsidByName(authInfo.getSsid(), wlanId, authInfo.getrId());
        Integer ssidId = -1;
        // If the name is not a global SSID in that group, it is tried as an override from this
        // AP's data. The guest then records this AP's MAC, while a direct match stores a null AP
        // MAC.
        if (ssid == null) {
            ssidId = getOverridedSsidId(ap, authInfo.getSsid(), authInfo.getrId());
            // Both 0 (no override) and -1 (override or its portal missing) end authorization here.
            if (ssidId <= 0) {
                logger.warn("Failed ot find ssid");
                return new OperationResponse(ResErrorCode.INVALID_AUTH_INFO);
            }
            ssid = this.ssidService.getSsid(ssidId);
            guest.setApMac(authInfo.getAp());
        }
        else if (!ssid.portalIdExist()) {
            return new OperationResponse(ResErrorCode.INVALID_AUTH_INFO);
        } else {
            ssidId = ssid.getIdInt();
            guest.setApMac(null);
        }

        guest.setAuthType(authInfo.getAuthType());

        // daily limit
        if (authInfo.getAuthType() == 0) {
            PortalSetting portalSetting = this.portalSettingService.getPortalSetting(ssid.getPortalId());
            if (portalSetting == null) {
                return new OperationResponse(ResErrorCode.INVALID_AUTH_INFO);
            }
            if (portalSetting.getDailyLimitEnable()) {
                List<Ssid> ssids = this.ssidRepository.findByPortalId(ssid.getPortalId());
                List<Guest> guests = this.guestService.getGuestList(authInfo.getAuthType(), authInfo.getCid());
                if (ssids != null && guests != null && ssids.size() > 0 && guests.size() > 0) {
                    for (Ssid _ssid : ssids) {
                        for (Guest _guest : guests) {
                            if (_ssid.getIdInt().equals(_guest.getSsidId()) && _guest.getStart() >= DayBounds.todayStart() && _guest.getStart() <= DayBounds.todayEnd()) {
                                return new OperationResponse(ResErrorCode.DAILY_LIMIT_REACHED);
                            }
                        }
                    }
                }
            }
        } else if (authInfo.getAuthType() == 3) {
            // Voucher sessions keep both the code and the voucher entity looked up from it.
            guest.setVoucherCode(authInfo.getVoucherCode());
            guest.setVoucher(this.voucherService.getVoucherByCode(authInfo.getVoucherCode()));
        } else if (authInfo.getAuthType() == 5) {
            // The local user is looked up in the thread's site, and an unknown user fails the
            // whole authorization.
            LocalUser localUser = this.localUserService.getUserByUserNameAndSite(authInfo.getUsername(), site);
            if (localUser == null) {
                return new OperationResponse(ResErrorCode.INVALID_AUTH_INFO);
            }
            guest.setLocalUserId(localUser.getId());
            guest.setLocalUser(localUser);
        } else if (authInfo.getAuthType() == 6) {
            // The token found by phone, site and resolved SSID id is attached as-is; it is not
            // checked for null here.
            SmsToken token = this.authHandler.getSmsTokenByPhoneNumberAndSiteAndSsidId(authInfo.getPhoneNumber(), site, ssidId);
            guest.setPhoneNumber(authInfo.getPhoneNumber());
            guest.setSmsToken(token);
        }

        guest.setClientMac(authInfo.getCid());
        guest.setIsValid(true);
        guest.setRadioId(authInfo.getrId());
        guest.setSsidName(authInfo.getSsid());
        guest.setSsidId(ssidId);
        // Start is epoch seconds like the caller's endTime, and it is the value the daily-limit
        // check compares against today's bounds.
        guest.setStart(System.currentTimeMillis() / 1000);
        guest.setEnd(endTime);
        guest.setSite(site);
        guest.setWlanId(wlanId);
        guest.setWlanName(wlanName);

        // The AP MAC is passed separately from guest.apMac, which stays null for SSIDs matched
        // directly.
        return new OperationResponse(guestService.addGuestInfo(guest, authInfo.getAp()));
    }

    /**
     * Check whether the ssid is overridden and return the ssidId related with the
     * overridden ssid.
     * This is done by searching override ssid data in Ap.
     * @param ap .
     * @param ssidName ssid name.
     * @param radioId .
     * @return Return overridded ssidId if it exists, or return 0 if it doesn't exit.  Return -1 if Ap is
     * not found at all, or if the overridden ssid or its portal is not found.
     */
    @Override
    public Integer getOverridedSsidId(Ap ap, String ssidName, Integer radioId) {
        if (ap == null) {
            logger.debug("Qeury Info Error: no Ap existed with MAC:");
            return -1;
        }

        // Find the overrided ssid id
        List<SsidOverride> ssidOverrides = null;
        String wlanId = null;
        // Radio 0 reads the 2G override list and WLAN group; any other radio reads the 5G ones.
        if (radioId == 0) {
            ssidOverrides = ap.getSsidOverrides();
            wlanId = ap.getWlanGroupId2G();
        } else {
            ssidOverrides = ap.getSsidOverrides5g();
            wlanId = ap.getWlanGroupId5G();
        }

        if (ssidOverrides == null) {
            return 0;
        }
        // Only the first override whose AP-side name equals ssidName counts, and its global SSID
        // name is resolved in the AP's WLAN group. For example, an override showing global SSID
        // Guest as Lobby on this AP maps Lobby to Guest's id.
        for (SsidOverride sso : ssidOverrides) {
            if (ssidName.equals(sso.getSsid())) {
                // Search the overridden ssid's id
                Ssid overrideSsid = this.ssidService.getSsidByName(sso.getGlobalSsid(), wlanId, radioId);

                if (overrideSsid == null) {
                    return -1;
                }
                if (!overrideSsid.portalIdExist()) {
                    return -1;
                }
                return overrideSsid.getIdInt();
            }
        }
        return 0;
    }

    /**
     * Get Ssid object associated with the ssidOverride from its AP or same ssid from
     * the current site if ssidOvrride does not exist.
     *
     * @param apMac the apMac that the ssid associates with.  It's the apMac where the client wants to
     *              connect to the ssid
     * @param ssid the ssid could be the original ssid name on a managed AP or the
     *             from a unmanaged AP.
     * @param radioId .
     * @return the Ssid object, or null if it is not found.
     */
    @Override
    public Ssid getSsidObjectWithOverride(String apMac, String ssid, Integer radioId) {
        // A MAC with no AP in the repository yields null here, which getOverridedSsidId turns into
        // -1.
        Ap ap = apRepository.findByMac(apMac);
        int overridedSsdiId = this.getOverridedSsidId(ap, ssid, radioId);
        Ssid ssidObject = null;
        // Both 0 and -1 fall back to an SSID with the same name in the thread's site; with no site
        // bound the result is null.
        if (overridedSsdiId > 0) {
            ssidObject = this.ssidRepository.findByIdInt(overridedSsdiId);
        }
        else {
            String site = SiteHolder.getThreadSite();
            if (site != null) {
                ssidObject = this.ssidRepository.findByNameAndSite(ssid, site);
            }
        }
        return ssidObject;
    }

    @Override
    public OperationResponse disconnectHotSpotGuest(ControlType controlType, JSONObject reqObj) {
        // Expects a request such as {params:{guestId:...}}; missing params or an empty guestId is
        // an invalid parameter.
        JSONObject jParams = reqObj.optJSONObject("params");
        if (jParams == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMETER;
        }

        String id = jParams.optString("guestId", null);
        if (StringUtil.isEmpty(id)) {
            return CommonResponses.INVALID_PARAMETER;
        }
        OperationResponse resp = this.disconnect(id);

        // audit
        if (resp.success()) {
            Guest guest = this.guestService.findById(id);
            String account = null;
            String role = null;

            // Local client and web requests take the account and role from the current Shiro
            // subject; other control types resolve a cloud account from the request. A failed
            // cloud lookup returns an error even though the disconnect has already taken effect.
            if (controlType.equals(ControlType.LOCAL_CLIENT) || controlType.equals(ControlType.LOCAL_WEB)) {
                role = SecurityUtils.getSubject().hasRole("administrator") ? "Admin" : "Operator";
                account = (String)SecurityUtils.getSubject().getPrincipal();
            }
            else {
                String accountId = CloudHelper.resolveCloudUser(reqObj);
                if (StringUtil.isEmpty(accountId)) {
                    logger.warn("Failed to find accountId for cloud extendAuthDuration");
                    return CommonResponses.ACCOUNT_NOT_FOUND;
                }

                CloudUser user = this.cloudUserService.getCloudUserByAccountId(accountId);
                if (user == null) {
                    return new OperationResponse(ResErrorCode.CLOUD_USER_NOT_FOUND);
                }
                account = user.getAccountName();
                // Only the role named administrator is logged as Admin; every other role is logged
                // as Operator.
                role = user.getRole().getName().equals("administrator") ? "Admin" : "Operator";
            }
            auditLog.warning("GT", "UnAuth", String.format("Guest[%s] was disconnected by %s[%s]", guest.getClientMac(), role, account));
        }

        return resp;
    }
}
