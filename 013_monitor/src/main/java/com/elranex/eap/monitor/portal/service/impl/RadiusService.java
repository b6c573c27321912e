/*
 * Talks RADIUS for portal guests. It checks a guest's credentials against the portal's RADIUS
 * server and turns the reply's attributes into session limits on the AuthInfo, and it sends
 * Accounting-Requests (Start, Interim-Update, Stop) for guests. authenticate and accountingStart
 * use blocking tinyradius RadiusClient calls. account sends each guest's request on its own Netty
 * UDP channel and feeds the reply, or the lack of one, back into that guest's RadiusClientInfo
 * through handleAccountingResponse and handleSendFailure. The stopAccountingBy methods map each
 * accounting-enabled portal to its SSID ids, match guests to portals by SSID id, mark them STOP
 * and send Stop packets without waiting for replies; buildAccountingRequest serves every
 * accounting path and may itself change the guest's RadiusClientInfo.
 */
package com.elranex.eap.monitor.portal.service.impl;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.domain.globalsetting.PortalSetting;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.globalsetting.bean.RadiusAccountingSetting;
import com.elranex.eap.domain.portal.AuthInfo;
import com.elranex.eap.domain.portal.Guest;
import com.elranex.eap.domain.portal.bean.RadiusClientInfo;
import com.elranex.eap.domain.portal.bean.RadiusClientInfo.AccountingPhase;
import com.elranex.eap.monitor.offline.TerminateCause;
import com.elranex.eap.monitor.cloud.network.LocalAddressLister;
import com.elranex.eap.monitor.cloud.network.IpVersion;
import com.elranex.eap.monitor.globalsetting.repo.PortalSettingRepository;
import com.elranex.eap.monitor.globalsetting.service.PortalSettingServiceI;
import com.elranex.eap.monitor.globalsetting.service.SsidSettingServiceI;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.monitor.monitor.service.ClientServiceI;
import com.elranex.eap.monitor.portal.repo.GuestRepository;
import com.elranex.eap.monitor.portal.service.AuthServiceI;
import com.elranex.eap.monitor.portal.service.GuestServiceI;
import com.elranex.eap.monitor.portal.service.RadiusServiceI;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.network.KeyProvider;
import com.elranex.eap.network.address.subnet.IpUtil;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.channel.ChannelInitializer;
import io.netty.handler.timeout.ReadTimeoutException;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.util.CollectionUtils;
import org.tinyradius.attribute.IntegerAttribute;
import org.tinyradius.packet.AccessRequest;
import org.tinyradius.packet.AccountingRequest;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusClient;
import org.tinyradius.util.RadiusException;

@KeepClass
public class RadiusService implements RadiusServiceI {
    
    static final Logger logger = LoggerFactory.getLogger(RadiusService.class);
    
    /**
     * RADIUS attribute names passed to tinyradius addAttribute and getAttribute, which look them
     * up by name in the library's attribute dictionary, so each must match a dictionary entry
     * exactly.
     */
    private static final String SERVICE_TYPE = "Service-Type";
    private static final String NAS_IP_ADDRESS = "NAS-IP-Address";
    private static final String FRAMED_IP_ADDRESS = "Framed-IP-Address";
    private static final String CALLED_STATION_ID = "Called-Station-Id";
    private static final String CALLING_STATION_ID = "Calling-Station-Id";
    private static final String NAS_IDENTIFIER = "NAS-Identifier";
    private static final String ACCT_SESSION_ID = "Acct-Session-Id";
    private static final String ACCT_SESSION_TIME = "Acct-Session-Time";
    private static final String ACCT_INPUT_OCTETS = "Acct-Input-Octets";
    private static final String ACCT_OUTPUT_OCTETS = "Acct-Output-Octets";
    private static final String ACCT_INPUT_GIGAWORDS = "Acct-Input-Gigawords";
    private static final String ACCT_OUTPUT_GIGAWORDS = "Acct-Output-Gigawords";
    private static final String NAS_PORT_TYPE = "NAS-Port-Type";
    private static final String NAS_PORT = "NAS-Port";
    private static final String NAS_PORT_ID = "NAS-Port-Id";
    private static final String SESSION_TIMEOUT = "Session-Timeout";
    private static final String IDLE_TIMEOUT = "Idle-Timeout";
    private static final String ACCT_INTERIM_INTERVAL = "Acct-Interim-Interval";
    private static final String WISPR_BANDWIDTH_MAX_DOWN = "WISPr-Bandwidth-Max-Down";
    private static final String WISPR_BANDWIDTH_MAX_UP = "WISPr-Bandwidth-Max-Up";
    private static final String EVENT_TIMESTAMP = "Event-Timestamp";
    private static final String ACCT_DELAY_TIME = "Acct-Delay-Time";
    private static final String ACCT_TERMINATE_CAUSE = "Acct-Terminate-Cause";
    /**
     * Vendor-specific limit attributes read from Access-Accept. Their values are multiplied by
     * 1024 before being stored as down and up limits.
     */
    private static final String TPLINK_RECV_LIMIT = "TPLink-Recv-limit";
    private static final String TPLINK_XMIT_LIMIT = "TPLink-Xmit-limit";
    /**
     * Fixed values sent as strings in every request; tinyradius converts each to the attribute's
     * dictionary type.
     */
    private static final String SERVICE_TYPE_LOGIN = "1";
    private static final String NAS_PORT_TYPE_802_11 = "Wireless-802.11";
    private static final String NAS_PORT_CONST = "1";
    private static final String NAS_PORT_ID_CONST = "00000001";
    /**
     * Bounds applied in authenticate. An Idle-Timeout is raised to at least this value, and an
     * Acct-Interim-Interval outside the MIN..MAX range is dropped to 0.
     */
    private static final long RADIUS_IDLE_TIMEOUT_MIN = 60;
    private static final long RADIUS_ACCT_INTERIM_INTERVAL_MIN = 60;
    private static final long RADIUS_ACCT_INTERIM_INTERVAL_MAX = 86400;
    /**
     * Number of failed sends handleSendFailure allows in one accounting phase before it moves the
     * guest on or gives up.
     */
    private static final int MAX_RETRY = 10;
    
    /**
     * Set through the setters below rather than autowired; none of these is null-checked before
     * use.
     */
    private PortalSettingServiceI portalSettingService;
    private AuthServiceI authService;
    private ClientServiceI clientService;
    private GuestServiceI guestService;
    private SsidSettingServiceI ssidSettingService;
    
    /**
     * Repositories are field-injected by Spring, unlike the services above.
     */
    @Autowired
    private GuestRepository guestRepository;
    
    @Autowired
    private PortalSettingRepository portalSettingRepository;
    
    @Autowired
    private ApRepository apRepository;
    
    public void setPortalSettingService(PortalSettingServiceI portalSettingService) {
        this.portalSettingService = portalSettingService;
    }
    
    public void setAuthService(AuthServiceI authService) {
        this.authService = authService;
    }
    
    public void setClientService(ClientServiceI clientService) {
        this.clientService = clientService;
    }
    
    public void setGuestService(GuestServiceI guestService) {
        this.guestService = guestService;
    }
    
    public void setSsidSettingService(SsidSettingServiceI ssidSettingService) {
        this.ssidSettingService = ssidSettingService;
    }

    /**
     * Builds one Access-Request, sends it with a fresh RadiusClient and maps the reply. On accept
     * the session limits are copied into authInfo, which is then handed to authService; on any
     * other outcome an OperationResponse with a RADIUS error code is returned.
     */
    @Override
    public OperationResponse authenticate(AuthInfo authInfo, PortalSetting portalSetting) {
        SignedAccessRequest authRequest =
            new SignedAccessRequest(authInfo.getUsername(), authInfo.getPassword());
        
        // Auth mode 1 selects CHAP; null or any other value falls back to PAP.
        if (portalSetting.getRadiusAuthMode() != null 
            && portalSetting.getRadiusAuthMode().equals(1)) {
            authRequest.setAuthProtocol(AccessRequest.AUTH_CHAP);
        } else {
            authRequest.setAuthProtocol(AccessRequest.AUTH_PAP);
        }
        
        // Add common RADIUS attributes.
        authRequest.addAttribute(SERVICE_TYPE, SERVICE_TYPE_LOGIN);
        
        // The NAS IP is chosen against the authentication server's address, with the AP's MAC as a
        // fallback key; see resolveNasIp.
        String nasIp = resolveNasIp(portalSetting.getRadiusServerIp(),
            authInfo.getAp());
        authRequest.addAttribute(NAS_IP_ADDRESS, nasIp);
        authRequest.addAttribute(FRAMED_IP_ADDRESS, authInfo.getCip());
        // Called-Station-Id joins AP and SSID with a colon, e.g. AP "X" and SSID "Lobby" give
        // "X:Lobby".
        authRequest.addAttribute(CALLED_STATION_ID,
            authInfo.getAp() + ":" + authInfo.getSsid());
        authRequest.addAttribute(CALLING_STATION_ID, authInfo.getCid());
        authRequest.addAttribute(NAS_IDENTIFIER, portalSetting.getRadiusNasId());
        
        // A random UUID with its hyphens removed gives a 32-character hex session id that is
        // unique for each authentication attempt.
        String acctId = UUID.randomUUID().toString().replace("-", "");
        authRequest.addAttribute(ACCT_SESSION_ID, acctId);
        
        authRequest.addAttribute(NAS_PORT_TYPE, NAS_PORT_TYPE_802_11);
        authRequest.addAttribute(NAS_PORT, NAS_PORT_CONST);
        authRequest.addAttribute(NAS_PORT_ID, NAS_PORT_ID_CONST);
        
        authRequest.setSignPacket(true);
        
        ResErrorCode errorCode = ResErrorCode.RADIUS_AUTH_FAILED;
        // A new client per call, closed in the finally block whatever the outcome. Only the auth
        // port is set, since this client sends nothing but the Access-Request.
        RadiusClient radiusClient = new RadiusClient(portalSetting.getRadiusServerIp(),
            portalSetting.getRadiusPassword());
        radiusClient.setAuthPort(portalSetting.getPort());
        try {
            RadiusPacket response = radiusClient.authenticate(authRequest);

            // Only Access-Accept leads to addAuthInfo; the session id and the limits below are
            // written to authInfo on this path only.
            if (response.getPacketType() == RadiusPacket.ACCESS_ACCEPT) {
                logger.debug("Radius client authenticates successfully.");
                
                authInfo.setAcctSessionId(acctId);

                RadiusAccountingSetting acctSetting = portalSetting.getRadiusAcctSetting();
                // Accounting is on for this session only when the portal has an accounting setting
                // and that setting is enabled; a missing setting counts as disabled.
                if (acctSetting != null && acctSetting.isRadiusAcctEnable()) {
                    authInfo.setRadiusAccountingEnable(true);
                } else {
                    authInfo.setRadiusAccountingEnable(false);
                }
                
                // Get auth duration.
                errorCode = ResErrorCode.SUCCESS;
                // The expiry is an absolute time in seconds. With now = 1000 and Session-Timeout
                // 3600 it is 4600; without the attribute it is now plus the portal's auth
                // duration.
                long expiry;
                IntegerAttribute sessionTimeoutAttr = 
                    (IntegerAttribute)response.getAttribute(SESSION_TIMEOUT);
                if (sessionTimeoutAttr != null) {
                    // The attribute is read as unsigned, so a value stored as int -1 becomes
                    // 4294967295 rather than moving the expiry into the past.
                    expiry = CommonUtils.currentSeconds()
                        + Integer.toUnsignedLong(sessionTimeoutAttr.getAttributeValueInt());
                } else {
                    expiry = CommonUtils.currentSeconds() + portalSetting.getAuthDuration();
                }
                
                // Get idle timeout.
                IntegerAttribute idleTimeoutAttr = 
                    (IntegerAttribute)response.getAttribute(IDLE_TIMEOUT);
                if (idleTimeoutAttr != null) {
                    long idleTimeout = Integer.toUnsignedLong(idleTimeoutAttr.getAttributeValueInt());
                    // Any Idle-Timeout is raised to at least 60: 30 gives 60, 0 gives 60, 300
                    // stays 300. A missing attribute gives 0.
                    authInfo.setIdleTimeout(idleTimeout > RADIUS_IDLE_TIMEOUT_MIN 
                        ? idleTimeout : RADIUS_IDLE_TIMEOUT_MIN);
                } else {
                    authInfo.setIdleTimeout(0L);
                }
                
                // Get interim interval.
                IntegerAttribute interimIntervalAttr = 
                    (IntegerAttribute)response.getAttribute(ACCT_INTERIM_INTERVAL);
                if (interimIntervalAttr != null) {
                    long interimInterval = 
                        Integer.toUnsignedLong(interimIntervalAttr.getAttributeValueInt());
                    // An interval is kept only within 60..86400 inclusive; 30 or 100000 become 0,
                    // the same as a missing attribute.
                    authInfo.setInterimInterval(
                        interimInterval >= RADIUS_ACCT_INTERIM_INTERVAL_MIN && interimInterval <= RADIUS_ACCT_INTERIM_INTERVAL_MAX
                        ? interimInterval : 0L);
                } else {
                    authInfo.setInterimInterval(0L);
                }
                
                // Get bandwidth limits.
                IntegerAttribute bandwidthMaxDownAttr = 
                    (IntegerAttribute)response.getAttribute(WISPR_BANDWIDTH_MAX_DOWN);
                if (bandwidthMaxDownAttr != null) {
                    // The WISPr value is divided by 1024 with integer division, e.g. 2048000
                    // becomes 2000 and 1000 becomes 0.
                    authInfo.setBandwidthMaxDown(Integer.toUnsignedLong(bandwidthMaxDownAttr.getAttributeValueInt()) / 1024);
                } else {
                    authInfo.setBandwidthMaxDown(0L);
                }
                
                IntegerAttribute bandwidthMaxUpAttr = 
                    (IntegerAttribute)response.getAttribute(WISPR_BANDWIDTH_MAX_UP);
                if (bandwidthMaxUpAttr != null) {
                    authInfo.setBandwidthMaxUp(Integer.toUnsignedLong(bandwidthMaxUpAttr.getAttributeValueInt()) / 1024);
                } else {
                    authInfo.setBandwidthMaxUp(0L);
                }
                
                IntegerAttribute downLimitAttr = 
                    (IntegerAttribute)response.getAttribute(TPLINK_RECV_LIMIT);
                if (downLimitAttr != null) {
                    // These limits go the other way and are multiplied by 1024, e.g. 512 becomes
                    // 524288; the unsigned long keeps the product from overflowing.
                    authInfo.setDownLimit(Integer.toUnsignedLong(downLimitAttr.getAttributeValueInt()) * 1024);
                } else {
                    authInfo.setDownLimit(0L);
                }
                
                IntegerAttribute upLimitAttr = 
                    (IntegerAttribute)response.getAttribute(TPLINK_XMIT_LIMIT);
                if (upLimitAttr != null) {
                    authInfo.setUpLimit(Integer.toUnsignedLong(upLimitAttr.getAttributeValueInt()) * 1024);
                } else {
                    authInfo.setUpLimit(0L);
                }

                // Returns whatever authService gives for the stored session, with the computed
                // expiry.
                return authService.addAuthInfo(authInfo, expiry);
            } else if (response.getPacketType() == RadiusPacket.ACCESS_REJECT) {
                logger.debug("Invalid username or password.");
                errorCode = ResErrorCode.RADIUS_INVALID_CREDENTIALS;
            } else {
                // Any other reply type keeps the default RADIUS_AUTH_FAILED code.
                logger.warn("Unexpected response packet type of Access-Request is {}.",
                    response.getPacketType());
            }
        } catch (RadiusException e) {
            // Protocol errors also keep RADIUS_AUTH_FAILED.
            logger.warn("Radius protocol error.");
            logger.debug(e.toString(), e);
        } catch (SocketTimeoutException e) {
            logger.warn("Connect Radius timeout.");
            logger.debug(e.toString(), e);
            errorCode = ResErrorCode.RADIUS_TIMEOUT;
        } catch (IOException e) {
            logger.warn("IOException occurs when connecting Radius server.");
            logger.debug(e.toString(), e);
        } finally {
            radiusClient.close();
        }
        return new OperationResponse(errorCode);
    }
    
    /**
     * Sends the guest's Start (or whatever phase buildAccountingRequest finds) synchronously and
     * reports SUCCESS only on an Accounting-Response. It does not call handleAccountingResponse or
     * handleSendFailure, so the guest's phase and retry count are not moved on by the reply here.
     */
    @Override
    public ResErrorCode accountingStart(Guest guest, PortalSetting portalSetting) {
        if (guest.getRadiusClientInfo() == null) {
            logger.warn("Invalid guest information for Accounting Start request.");
            return ResErrorCode.FAILED;
        }
        
        RadiusAccountingSetting acctSetting = portalSetting.getRadiusAcctSetting();
        if (acctSetting == null) {
            logger.warn("Invalid portalSetting information for Accounting Start request.");
            return ResErrorCode.FAILED;
        }
        
        RadiusClient client = new RadiusClient(acctSetting.getRadiusAcctServerIp(),
            acctSetting.getRadiusAcctPassword());
        client.setAcctPort(acctSetting.getRadiusAcctPort());
        
        // Building can fail on a bad phase or a missing client IP. In the IP case
        // buildAccountingRequest has already counted a retry through handleSendFailure.
        AccountingRequest acctRequest = buildAccountingRequest(guest, portalSetting);
        if (acctRequest == null) {
            logger.warn("Failed to build Accounting-Request(Start).");
            return ResErrorCode.FAILED;
        }
        
        try {
            RadiusPacket response = client.account(acctRequest);
            if (response.getPacketType() == RadiusPacket.ACCOUNTING_RESPONSE) {
                logger.debug("Radius server has handled accounting request.");
                return ResErrorCode.SUCCESS;
            } else {
                logger.warn("Unexpected response packet type of Accounting-Request is {}.",
                    response.getPacketType());
            }
        } catch (RadiusException e) {
            logger.warn("Radius protocol error.");
            logger.debug(e.toString(), e);
        } catch (SocketTimeoutException e) {
            logger.warn("Connect Radius timeout.");
            logger.debug(e.toString(), e);
        } catch (IOException e) {
            logger.warn("IOException occurs when connecting Radius server.");
            logger.debug(e.toString(), e);
        } finally {
            client.close();
        }
        return ResErrorCode.FAILED;
    }
    
    /**
     * Stops accounting for guests being removed. Only guests whose RadiusClientInfo exists with
     * acctEnable true are passed on, and nothing is done when there are no guests or no
     * accounting-enabled RADIUS portal.
     */
    @Override
    public void stopAccountingByGuest(List<Guest> guests) {
        logger.debug("Stops RADIUS accounting when guests is removed.");
        if (CollectionUtils.isEmpty(guests)) {
            return;
        }
        
        // Null or empty when no RADIUS portal with accounting is configured;
        // CollectionUtils.isEmpty covers both.
        Map<PortalSetting, List<Integer>> radiusPortalMap = getAllRadiusPortalSsidIdMap();
        if (CollectionUtils.isEmpty(radiusPortalMap)) {
            return;
        }
        
        // A fresh list is built because stopGuestAccounting removes unmatched guests from the list
        // it is given, so the caller's list stays unchanged.
        List<Guest> acctEnableGuests = new ArrayList<>();
        for (Guest guest : guests) {
            if (guest.getRadiusClientInfo() != null
                && guest.getRadiusClientInfo().getAcctEnable()) {
                acctEnableGuests.add(guest);
            }
        }
        
        if (CollectionUtils.isEmpty(acctEnableGuests)) {
            return;
        }
        // True marks the guests as removed, so stopGuestAccounting skips guestService.stopRadAcct
        // and only sends the Stop packets.
        stopGuestAccounting(acctEnableGuests, radiusPortalMap, true);
        logger.debug("StopAccounting is finished when guests is removed.");
    }
    
    /**
     * Stops accounting for guests on the given SSIDs. Each RADIUS portal with accounting enabled
     * that is linked to one of them is mapped to only those of its SSIDs in the input list, and
     * the matching guests are then stopped page by page.
     */
    @Override
    public void stopAccountingBySsid(List<Ssid> ssids) {
        logger.debug("Stops RADIUS accounting when SSID is removed or relation "
            + "between RADIUS portal and SSID is removed.");
        if (CollectionUtils.isEmpty(ssids)) {
            return;
        }
        
        List<Integer> ssidIntIds = new ArrayList<>();
        Set<String> portalIds = new HashSet<>();
        for (Ssid ssid : ssids) {
            // SSIDs without a portal are skipped entirely, so their ids are never added to the
            // guest filter.
            if (StringUtils.isBlank(ssid.getPortalId())) {
                continue;
            }
            portalIds.add(ssid.getPortalId());
            ssidIntIds.add(ssid.getIdInt());
        }
        logger.debug("ssidIntIds is {}, portalIds is {}.", ssidIntIds, portalIds);
        
        // The lookup narrows to portal settings of key "portal", auth type "External RADIUS
        // Server" and accounting enabled, among the collected portal ids.
        List<PortalSetting> radiusPortals = portalSettingRepository
            .findByKeyAndAuthTypeAndRadiusAcctSettingRadiusAcctEnableAndIdIn("portal",
                "External RADIUS Server",
                true,
                portalIds);
        if (CollectionUtils.isEmpty(radiusPortals)) {
            return;
        }
        
        Map<PortalSetting, List<Integer>> radiusPortalSsidIdMap = new HashMap<>();
        for (PortalSetting radiusPortal : radiusPortals) {
            // The portal's current SSIDs are intersected with the input ids, e.g. portal SSIDs
            // {1,2,3} and input {2,5} give [2]. An empty result still gets a map entry but matches
            // no guest.
            List<Ssid> rSsids = ssidSettingService.getSsidListByPortalId(radiusPortal.getId());
            List<Integer> rSsidIds = new ArrayList<>();
            for (Ssid rSsid : rSsids) {
                if (ssidIntIds.contains(rSsid.getIdInt())) {
                    rSsidIds.add(rSsid.getIdInt());
                }
            }
            radiusPortalSsidIdMap.put(radiusPortal, rSsidIds);
        }
        
        Query guestQuery = new Query();
        guestQuery.addCriteria(Criteria.where("radiusClientInfo.acctEnable").is(true));
        // Restricts guests to the input SSIDs as well as to those with accounting enabled.
        guestQuery.addCriteria(Criteria.where("ssidId").in(ssidIntIds));
        stopAccountingByQuery(guestQuery, radiusPortalSsidIdMap);
        logger.debug("StopAccounting is finished when SSID is removed or relation "
            + "between RADIUS portal and SSID is removed.");
    }
    
    /**
     * Stops accounting for every guest on the SSIDs of the given portals, e.g. when their
     * accounting is turned off. Portals without SSIDs drop out of the map, and if none remain the
     * empty id set matches no guest, so the count is 0 and nothing is sent.
     */
    @Override
    public void stopAccountingByPortal(List<PortalSetting> radiusPortals) {
        logger.debug("Stops RADIUS accounting when accounting of RADIUS portal is disabled.");
        if (CollectionUtils.isEmpty(radiusPortals)) {
            return;
        }
        
        Map<PortalSetting, List<Integer>> radiusPortalSsidIdMap = mapSsidIdsByPortal(radiusPortals);
        Set<Integer> ssidIntIds = new HashSet<>();
        radiusPortalSsidIdMap.entrySet().forEach((entry) -> {
            ssidIntIds.addAll(entry.getValue());
        });
        
        Query guestQuery = new Query();
        guestQuery.addCriteria(Criteria.where("radiusClientInfo.acctEnable").is(true));
        guestQuery.addCriteria(Criteria.where("ssidId").in(ssidIntIds));
        stopAccountingByQuery(guestQuery, radiusPortalSsidIdMap);
        logger.info("StopAccounting is finished when accounting of RADIUS portal is disabled.");
    }
    
    @Override
    public void stopAccountingBySite(String site) {
        logger.debug("Stops RADIUS accounting when site is deleted.");
        List<PortalSetting> radiusPortals =
            portalSettingService.getRadiusPortalList(site, true);
        Map<PortalSetting, List<Integer>> radiusPortalSsidIdMap =
            mapSsidIdsByPortal(radiusPortals);
        if (CollectionUtils.isEmpty(radiusPortalSsidIdMap)) {
            return;
        }
        
        Query guestQuery = new Query();
        guestQuery.addCriteria(Criteria.where("site").is(site));
        guestQuery.addCriteria(Criteria.where("radiusClientInfo.acctEnable").is(true));
        stopAccountingByQuery(guestQuery, radiusPortalSsidIdMap);
        logger.info("StopAccounting is finished when site is deleted.");
    }
    
    /**
     * Sends one Accounting-Request per guest, each on its own UDP channel bound to a random local
     * port and sharing one event loop group. The handler installed by
     * RadiusAccountingClientChannelInitializer closes the channel after a reply or a 3-second read
     * timeout. The finally block waits on every collected close future before shutting the group
     * down, so this call blocks until each sent request is answered or timed out.
     */
    @Override
    public void account(Map<Guest, PortalSetting> guestPortalMap) {
        NioEventLoopGroup workerGroup = new NioEventLoopGroup();
        List<ChannelFuture> closeFutures = new ArrayList<>();
        try {
            for (Map.Entry<Guest, PortalSetting> entry : guestPortalMap.entrySet()) {
                Guest guest = entry.getKey();
                PortalSetting portalSetting = entry.getValue();
                
                Bootstrap b = new Bootstrap();
                b.group(workerGroup);
                b.channel(NioDatagramChannel.class);
                b.handler(new RadiusAccountingClientChannelInitializer(guest));
                // Binding port 0 lets the OS choose a free port. sync() waits for the bind and
                // rethrows any bind failure, which ends the loop through the catch below.
                Channel channel = b.bind(0).sync().channel();
                
                RadiusAccountingSetting acctSetting = portalSetting.getRadiusAcctSetting();
                InetSocketAddress acctSocket = new InetSocketAddress(acctSetting.getRadiusAcctServerIp(),
                    acctSetting.getRadiusAcctPort());
                // When no packet can be built the guest is skipped and its close future is not
                // collected, so the wait below does not cover it.
                byte[] packet = encodeAccountingRequest(guest, portalSetting);
                if (packet == null) {
                    continue;
                }
                channel.writeAndFlush(new DatagramPacket(
                    Unpooled.copiedBuffer(packet), acctSocket));
                // Collected only after the write, so the finally loop waits just for channels that
                // carry a request.
                closeFutures.add(channel.closeFuture());
            }
            
        } catch (InterruptedException e) {
            logger.warn(e.toString(), e);
        } catch (Exception e) {
            logger.error(e.toString(), e);
        } finally {
            for (ChannelFuture closeFuture : closeFutures) {
                try {
                    // get() blocks until the channel is closed by the reply handler or the timeout
                    // path; an interrupt here is logged and the wait moves on to the next future.
                    closeFuture.get();
                } catch (ExecutionException | InterruptedException e) {
                    logger.warn(e.toString(), e);
                }
            }
            workerGroup.shutdownGracefully();
        }
    }
    
    @Override
    public Map<PortalSetting, List<Integer>> getAllRadiusPortalSsidIdMap() {
        List<PortalSetting> radiusPortalList = portalSettingService
            .getRadiusPortalList(true);
        if (CollectionUtils.isEmpty(radiusPortalList)) {
            return null;
        }
        return mapSsidIdsByPortal(radiusPortalList);
    }
    
    /**
     * Maps each portal to the int ids of its SSIDs. Portals with no SSIDs are left out, so an
     * empty map means no portal has any SSID.
     */
    private Map<PortalSetting, List<Integer>> mapSsidIdsByPortal(List<PortalSetting> portalList) {
        Map<PortalSetting, List<Integer>> radiusPortalSsidIdMap = new HashMap<>();
        for (PortalSetting radiusPortal : portalList) {
            List<Ssid> ssidList = ssidSettingService.getSsidListByPortalId(radiusPortal.getId());
            if (CollectionUtils.isEmpty(ssidList)) {
                continue;
            }
            List<Integer> ssidFilter = new ArrayList<>();
            for (Ssid ssid : ssidList) {
                ssidFilter.add(ssid.getIdInt());
            }
            radiusPortalSsidIdMap.put(radiusPortal, ssidFilter);
        }
        return radiusPortalSsidIdMap;
    }
    
    /**
     * Returns the first portal whose SSID list holds the guest's SSID id, or null. HashMap
     * iteration order is unspecified, so when one id appears under two portals either may be
     * returned.
     */
    @Override
    public PortalSetting getMatchedPortalSetting(Map<PortalSetting, List<Integer>> radiusPortalSsidIdMap,
        Guest guest) {
        int ssidId = guest.getSsidId();
        for (Map.Entry<PortalSetting, List<Integer>> entry: radiusPortalSsidIdMap.entrySet()) {
            // The int is boxed to Integer, so contains compares by value.
            if (entry.getValue().contains(ssidId)) {
                return entry.getKey();
            }
        }
        return null;
    }
    
    @Override
    public void updateAcctTerminateCause(Guest guest, int terminateCause) {
        RadiusClientInfo radiusClientInfo = guest.getRadiusClientInfo();
        if (radiusClientInfo == null) {
            logger.warn("RadiusClientInfo doesn't exist in Guest({}).", guest.getClientMac());
            return;
        }
        if (radiusClientInfo.getAcctTerminateCause() == null 
            || radiusClientInfo.getAcctTerminateCause().intValue() <= 0) {
            Query query = new Query();
            query.addCriteria(Criteria.where("id").is(guest.getId()));
            
            Update update = new Update();
            update.set("radiusClientInfo.acctTerminateCause", 
                terminateCause);
            
            guestRepository.update(query, update);
        }
    }
    
    /**
     * Turns the built request into wire bytes signed with the accounting secret; returns null if
     * building fails, the setting is missing or encoding throws.
     */
    private byte[] encodeAccountingRequest(Guest guest, PortalSetting portalSetting) {
        AccountingRequest acctRequest = buildAccountingRequest(guest, portalSetting);
        if (acctRequest == null) {
            return null;
        }
        
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            RadiusAccountingSetting acctSetting = portalSetting.getRadiusAcctSetting();
            if (acctSetting == null) {
                logger.error("Portal setting had no valid RADIUS accounting setting.");
                return null;
            }
            acctRequest.encodeRequestPacket(outputStream, acctSetting.getRadiusAcctPassword());
            return outputStream.toByteArray();
        } catch (IOException e) {
            logger.warn(e.toString(), e);
        }
        return null;
    }
    
    /**
     * Builds the Accounting-Request for the guest's current phase. It returns null when the
     * accounting setting or client info is missing, the phase number is outside (IDLE, STOP], or
     * the client IP is unknown outside STOP. Setting start or stop time and counting a retry
     * change the guest's RadiusClientInfo as a side effect.
     */
    private AccountingRequest buildAccountingRequest(Guest guest, PortalSetting portalSetting) {
        RadiusAccountingSetting acctSetting = portalSetting.getRadiusAcctSetting();
        if (acctSetting == null) {
            logger.error("Portal setting had no valid RADIUS accounting setting.");
            return null;
        }
        
        RadiusClientInfo radiusClientInfo = guest.getRadiusClientInfo();
        if (radiusClientInfo == null 
            || radiusClientInfo.getAcctPhase() <= AccountingPhase.IDLE.getPhase()
            || radiusClientInfo.getAcctPhase() > AccountingPhase.STOP.getPhase()) {
            logger.error("Guest has invalid RADIUS client information.");
            return null;
        }
        
        long delay = 0;
        int acctStatusType = 0;
        long now = CommonUtils.currentSeconds();
        AccountingPhase phase = AccountingPhase.valueOf(radiusClientInfo.getAcctPhase());
        switch (phase) {
            case START:
                acctStatusType = AccountingRequest.ACCT_STATUS_TYPE_START;
                if (radiusClientInfo.getStartTime() == 0) {
                    radiusClientInfo.setStartTime(now);
                }
                // A start time of 0 is filled with now, so the first Start has delay 0. With
                // startTime = now - 15 the delay is 15 and Acct-Delay-Time 15 is sent.
                delay = now - radiusClientInfo.getStartTime();
                break;
                
            case STOP:
                acctStatusType = AccountingRequest.ACCT_STATUS_TYPE_STOP;
                if (radiusClientInfo.getStopTime() == 0) {
                    radiusClientInfo.setStopTime(now);
                }
                // The stop time works the same way: the first attempt records it, and later
                // retries report how long ago it was.
                delay = now - radiusClientInfo.getStopTime();
                break;
                
            case INTERIM_UPDATE:
                acctStatusType = AccountingRequest.ACCT_STATUS_TYPE_INTERIM_UPDATE;
                // Interim delay is measured from the guest's last up time, e.g. last up 20 seconds
                // ago gives 20.
                delay = now - guest.getLastUpTime();
                break;
            
            default:
                logger.error("Unexpected Accounting-Status-Type");
                return null;
        }
        AccountingRequest acctRequest = 
            new AccountingRequest(radiusClientInfo.getUsername(), acctStatusType);
        
        acctRequest.addAttribute(ACCT_SESSION_ID, radiusClientInfo.getAcctSessionId());
        acctRequest.addAttribute(EVENT_TIMESTAMP, String.valueOf(now));
        // A zero or negative delay leaves Acct-Delay-Time out.
        if (delay > 0) {
            acctRequest.addAttribute(ACCT_DELAY_TIME, String.valueOf(delay));
        }
        
        switch (phase) {
            // START deliberately falls through into the shared case; the inner check keeps usage
            // counters out of Start, while the port, IP and station attributes are added for all
            // three phases.
            case START:
                // No data fee attributes.
            case STOP:
            case INTERIM_UPDATE:
                if (phase != AccountingPhase.START) {
                    long download = guest.getDownloadTotal();
                    long upload = guest.getUploadTotal();
                    acctRequest.addAttribute(ACCT_SESSION_TIME, 
                        String.valueOf(guest.getDurationTotal().longValue()));
                    
                    // Split the 64-bit counters into 32-bit octets and gigawords.
                    long uploadLow = upload % 4294967296L;
                    // With upload 5000000000, the low part is 705032704 and the high part 1,
                    // because 5000000000 = 1 × 4294967296 + 705032704.
                    long downloadLow = download % 4294967296L;
                    long onverflowUp = upload >> 32;
                    long onverflowDown = download >> 32;
                    acctRequest.addAttribute(ACCT_INPUT_OCTETS, String.valueOf(uploadLow));
                    acctRequest.addAttribute(ACCT_OUTPUT_OCTETS, String.valueOf(downloadLow));
                    // Gigaword attributes are added, for both directions together, only when
                    // either total reaches 2^32 bytes.
                    if (onverflowUp > 0 || onverflowDown > 0) {
                        acctRequest.addAttribute(ACCT_INPUT_GIGAWORDS, String.valueOf(onverflowUp));
                        acctRequest.addAttribute(ACCT_OUTPUT_GIGAWORDS, String.valueOf(onverflowDown));
                    }
                }
                acctRequest.addAttribute(NAS_PORT_TYPE, NAS_PORT_TYPE_802_11);
                acctRequest.addAttribute(NAS_PORT, NAS_PORT_CONST);
                acctRequest.addAttribute(NAS_PORT_ID, NAS_PORT_ID_CONST);
                String clientIp = resolveClientIp(guest);
                // Outside STOP a missing IP is treated as a failed send: the retry count goes up
                // and no request is built, so a later run tries again.
                if (clientIp == null) {
                    if (!phase.equals(AccountingPhase.STOP)) {
                        logger.warn("Client({})'s IP can't be gotten at this moment, "
                            + "will send accounting request again later.",
                            guest.getClientMac());
                        handleSendFailure(guest);
                        return null;
                    } else {
                        clientIp = "0.0.0.0";
                    }
                }
                acctRequest.addAttribute(FRAMED_IP_ADDRESS, clientIp);
                
                // The NAS IP is resolved against the accounting server here, not the
                // authentication server.
                acctRequest.addAttribute(NAS_IP_ADDRESS,
                    resolveNasIp(acctSetting.getRadiusAcctServerIp(), guest.getApMac()));
                acctRequest.addAttribute(NAS_IDENTIFIER, portalSetting.getRadiusNasId());
                acctRequest.addAttribute(CALLED_STATION_ID,
                    guest.getApMac() + ":" + guest.getSsidName());
                acctRequest.addAttribute(CALLING_STATION_ID, guest.getClientMac());
                if (phase.equals(AccountingPhase.STOP)) {
                    Integer terminateCause = radiusClientInfo.getAcctTerminateCause();
                    // Without a recorded cause, SESSION_TIMEOUT is chosen once now has reached the
                    // expiry time and USER_REQUEST otherwise, e.g. expiry 4600 and now 4600 give
                    // SESSION_TIMEOUT.
                    if (terminateCause == null || terminateCause.intValue() <= 0) {
                        if (radiusClientInfo.getExpiredTime() != null 
                            && now >= radiusClientInfo.getExpiredTime()) {
                            terminateCause = TerminateCause.SESSION_TIMEOUT.getCode();
                        } else {
                            terminateCause = TerminateCause.USER_REQUEST.getCode();
                        }
                    }
                    acctRequest.addAttribute(ACCT_TERMINATE_CAUSE, terminateCause.toString());
                }
                return acctRequest;
        
            default:
                logger.error("Unexpected Accounting-Status-Type");
                return null;
        }
    }
    
    private String resolveNasIp(String serverIp, String apMac) {
        String nasIp = IpUtil.findLocalIp(serverIp, KeyProvider.getLocalAddresses());
        
        // Fallback chain for the NAS IP. The local address in the server IP's subnet is used when
        // found. Otherwise the AP's own IP is tried, then the first local IPv4 address, and
        // finally 0.0.0.0.
        if (StringUtils.isBlank(nasIp)) {
            Ap ap = apRepository.findByMac(apMac);
            if (ap != null && !StringUtils.isBlank(ap.getIp())) {
                // The AP's IP is matched against local addresses in the same way as the server IP.
                nasIp = IpUtil.findLocalIp(ap.getIp(), KeyProvider.getLocalAddresses());
                logger.debug("Find a matched local IP({}) as NAS IP.", nasIp);
            }
            
            if (StringUtils.isBlank(nasIp)) {
                // Takes the first local IPv4 address; with none at all it falls back to 0.0.0.0.
                List<String> localIps = LocalAddressLister.listLocalAddresses(IpVersion.V4, null);
                if (localIps.size() > 0) {
                    nasIp = localIps.get(0);
                } else {
                    nasIp = "0.0.0.0";
                }
                logger.debug("Can't find a correct local IP based on remote IP, "
                    + "so uses the first available IP({}).", nasIp);
            }
        }
        return nasIp;
    }
    
    /**
     * Prefers the client's current IP from the client service, ignoring blank or 0.0.0.0.
     * Otherwise it uses the framed IP kept from authentication, which may itself be null. It
     * returns null outright only when the guest has no RADIUS info.
     */
    private String resolveClientIp(Guest guest) {
        Client client = clientService.getClient(guest.getClientMac(), guest.getSite());
        if (client != null 
            && !StringUtils.isBlank(client.getIp()) 
            && !client.getIp().equals("0.0.0.0")) {
            return client.getIp();
        }
        
        RadiusClientInfo radiusClientInfo = guest.getRadiusClientInfo();
        if (radiusClientInfo != null) {
            logger.debug("Can't find current IP of the guest({}), "
                + "so use the IP which the guest used to authenticate.", guest.getClientMac());
            return radiusClientInfo.getFramedIp();
        }
        return null;
    }

    /**
     * Counts the matching guests, then reads them in pages of 1000 and stops accounting for each
     * page with the portal map.
     */
    private void stopAccountingByQuery(Query query, Map<PortalSetting, List<Integer>> radiusPortalMap) {
        logger.debug("portalSsidIdMap.size() is {}.", radiusPortalMap.size());
        
        long count = guestRepository.countByQuery(query);
        logger.debug("Count of filtered guests is {}.", count);
        if (count <= 0) {
            return;
        }
        
        int pageSize = 1000;
        // Rounds up to whole pages, e.g. 2500 guests give (2500 + 999) / 1000 = 3 pages, numbered
        // 0 to 2.
        int totalPages = (int)(count + pageSize - 1) / pageSize;
        for (int i = 0; i < totalPages; ++i) {
            query.with(new PageRequest(i, pageSize));
            List<Guest> bathcOfGuests = guestRepository.getByQuery(query);
            // An empty page ends the loop early, e.g. when fewer guests match now than were
            // counted.
            if (CollectionUtils.isEmpty(bathcOfGuests)) {
                break;
            }
            stopGuestAccounting(bathcOfGuests, radiusPortalMap, false);
        }
    }
    
    /**
     * Filters the list in place, dropping guests with no RADIUS info, phase 0, or no matching
     * portal with accounting enabled. The rest are moved to STOP, and when the guests still exist
     * they are passed to guestService.stopRadAcct before Stop packets are sent.
     */
    private void stopGuestAccounting(List<Guest> guests, Map<PortalSetting, List<Integer>> radiusPortalMap, 
                                     boolean isGuestRemoved) {
        long now = CommonUtils.currentSeconds();
        Map<Guest, PortalSetting> stopingGuestPortalMap = new HashMap<>();
        
        Iterator<Guest> iterator = guests.iterator();
        while (iterator.hasNext()) {
            Guest guest = iterator.next();
            RadiusClientInfo radiusClientInfo = guest.getRadiusClientInfo();
            if (radiusClientInfo == null
                || radiusClientInfo.getAcctPhase() == 0) {
                // Removal changes the caller's list, so guestService.stopRadAcct below sees only
                // the guests that will get a Stop packet.
                iterator.remove();
                continue;
            }
            
            PortalSetting radiusPortal = getMatchedPortalSetting(radiusPortalMap, guest);
            if (radiusPortal == null 
                || radiusPortal.getRadiusAcctSetting() == null
                || !radiusPortal.getRadiusAcctSetting().isRadiusAcctEnable()) {
                iterator.remove();
                continue;
            }
            if (radiusClientInfo.getAcctPhase() != AccountingPhase.STOP.getPhase()) {
                radiusClientInfo.setAcctPhase(AccountingPhase.STOP.getPhase());
            }
            // Only invalid guests get their stop time here; for valid ones buildAccountingRequest
            // fills it with the send time if it is still 0.
            if (!guest.getIsValid() && radiusClientInfo.getStopTime() == 0) {
                radiusClientInfo.setStopTime(now);
            }
            // Keys are Guest objects in a HashMap, so the Guest equals and hashCode decide whether
            // two records count as one.
            stopingGuestPortalMap.put(guest, radiusPortal);
        }
        
        // The same now is used for every guest in this batch. It is skipped for removed guests,
        // whose records are already gone.
        if (!isGuestRemoved) {
            guestService.stopRadAcct(guests, now);
        }
        
        sendStopPackets(stopingGuestPortalMap);
    }
    
    /**
     * Sends every Stop packet from one UDP channel and ignores all replies, so neither retry
     * counts nor acctEnable are changed by the answers.
     */
    private void sendStopPackets(Map<Guest, PortalSetting> stopingGuestPortalMap) {
        logger.debug("guestPortalMap.size() is {}.", stopingGuestPortalMap.size());
        NioEventLoopGroup workerGroup = new NioEventLoopGroup();
        try {
            Bootstrap b = new Bootstrap();
            b.group(workerGroup)
                .channel(NioDatagramChannel.class)
                .option(ChannelOption.SO_REUSEADDR, true)
                .handler(new SimpleChannelInboundHandler<DatagramPacket>() {
                    @Override
                    protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket msg) throws Exception {
                        // ignore.
                    }
                });

            // A bind failure or interrupt is logged by the catch below and no packet is sent.
            Channel channel = b.bind(0).sync().channel();
            for (Map.Entry<Guest, PortalSetting> entry : stopingGuestPortalMap.entrySet()) {
                Guest guest = entry.getKey();
                PortalSetting portalSetting = entry.getValue();
                
                RadiusAccountingSetting acctSetting = portalSetting.getRadiusAcctSetting();
                if (acctSetting == null) {
                    logger.error("Portal setting had no valid RADIUS accounting setting.");
                    continue;
                }
                InetSocketAddress acctSocket = 
                    new InetSocketAddress(acctSetting.getRadiusAcctServerIp(), acctSetting.getRadiusAcctPort());
                byte[] packet = encodeAccountingRequest(guest, portalSetting);
                if (packet == null) {
                    continue;
                }
                logger.debug("before sending stop.");
                channel.writeAndFlush(new DatagramPacket(Unpooled.copiedBuffer(packet), acctSocket));
            }
        } catch (InterruptedException e) {
            logger.warn(e.toString(), e);
        } finally {
            // Shuts the group down right after the writes are queued, without waiting for any
            // reply.
            workerGroup.shutdownGracefully();
        }
    }
    
    /**
     * Counts one failed send for the guest's current phase and acts after MAX_RETRY failures in a
     * row, e.g. the 10th failure. For START the guest moves to interim updates; for INTERIM_UPDATE
     * the interval is treated as reported; for STOP accounting is disabled. Only the in-memory
     * RadiusClientInfo is changed.
     */
    final void handleSendFailure(Guest guest) {
        RadiusClientInfo radiusClientInfo = guest.getRadiusClientInfo();
        if (radiusClientInfo == null) {
            logger.error("Guest record has no RADIUS client info.");
            return;
        }
        
        if (radiusClientInfo.getAcctPhase() == AccountingPhase.START.getPhase()) {
            radiusClientInfo.setRetry(radiusClientInfo.getRetry() + 1);
            if (radiusClientInfo.getRetry() >= MAX_RETRY) {
                // After 10 failed Starts accounting goes on with interim updates, and the retry
                // count restarts.
                radiusClientInfo.setAcctPhase(AccountingPhase.INTERIM_UPDATE.getPhase());
                radiusClientInfo.setRetry(0);
            }
        } else if (radiusClientInfo.getAcctPhase() == AccountingPhase.INTERIM_UPDATE.getPhase()) {
            radiusClientInfo.setRetry(radiusClientInfo.getRetry() + 1);
            if (radiusClientInfo.getRetry() >= MAX_RETRY) {
                // Recording the time and up time as if the update had been answered moves the next
                // interim update one interval forward, instead of retrying at once.
                radiusClientInfo.setInterimUpdateLastTime(CommonUtils.currentSeconds());
                radiusClientInfo.setUsedGuestLastUpTime(guest.getLastUpTime());
                radiusClientInfo.setRetry(0);
            }
        } else if (radiusClientInfo.getAcctPhase() == AccountingPhase.STOP.getPhase()) {
            radiusClientInfo.setRetry(radiusClientInfo.getRetry() + 1);
            if (radiusClientInfo.getRetry() >= MAX_RETRY) {
                // The retry count is not reset here; with acctEnable false the guest drops out of
                // the accounting-enabled queries in this class.
                radiusClientInfo.setAcctEnable(false);
            }
        }
    }

    /**
     * Pipeline of the channel that carries one guest's Accounting-Request: the Accounting-Response
     * moves the guest's accounting state on; no answer within the timeout counts as a failed send.
     * The channel is closed either way, which ends the wait in account().
     */
    class RadiusAccountingClientChannelInitializer extends ChannelInitializer<NioDatagramChannel> {
        /**
         * ReadTimeoutHandler fires a ReadTimeoutException when nothing is read for this many
         * seconds after the channel becomes active.
         */
        private static final int RESPONSE_TIMEOUT_SECONDS = 3;
        private final Guest guest;

        RadiusAccountingClientChannelInitializer(Guest guest) {
            this.guest = guest;
        }

        @Override
        protected void initChannel(NioDatagramChannel ch) {
            // The timeout handler is added first, so its exception reaches the exceptionCaught of
            // the handler added after it.
            ch.pipeline().addLast(new ReadTimeoutHandler(RESPONSE_TIMEOUT_SECONDS));
            ch.pipeline().addLast(new SimpleChannelInboundHandler<DatagramPacket>() {
                @Override
                protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket msg) {
                    // The first byte of a RADIUS packet is its code.
                    int code = msg.content().readableBytes() > 0 ? msg.content().getUnsignedByte(0) : -1;
                    // An empty datagram gives -1, so it counts as a failed send along with any
                    // other reply type.
                    if (code == RadiusPacket.ACCOUNTING_RESPONSE) {
                        handleAccountingResponse(guest);
                    } else {
                        logger.warn("Unexpected response packet type of Accounting-Request is {}.", code);
                        handleSendFailure(guest);
                    }
                    ctx.close();
                }

                @Override
                public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
                    // A timeout and any other pipeline error both count as one failed send; only
                    // the log message differs.
                    if (cause instanceof ReadTimeoutException) {
                        logger.warn("Connect Radius timeout.");
                    } else {
                        logger.warn(cause.toString(), cause);
                    }
                    handleSendFailure(guest);
                    ctx.close();
                }
            });
        }
    }

    /**
     * The server answered: a Start moves the guest on to interim updates, an interim update marks
     * the time and up time it reported, and a Stop ends the guest's accounting.
     */
    final void handleAccountingResponse(Guest guest) {
        // There is no null check here; a reply follows a sent packet, and a packet is built only
        // when RadiusClientInfo exists.
        RadiusClientInfo radiusClientInfo = guest.getRadiusClientInfo();
        // Any reply ends the run of failures, so the retry count restarts at 0.
        radiusClientInfo.setRetry(0);
        if (radiusClientInfo.getAcctPhase() == AccountingPhase.STOP.getPhase()) {
            radiusClientInfo.setAcctEnable(false);
            return;
        }
        if (radiusClientInfo.getAcctPhase() == AccountingPhase.START.getPhase()) {
            radiusClientInfo.setAcctPhase(AccountingPhase.INTERIM_UPDATE.getPhase());
        }
        // Reached for both START and INTERIM_UPDATE: the reply time and the up time just reported
        // are recorded as the latest interim update.
        radiusClientInfo.setInterimUpdateLastTime(CommonUtils.currentSeconds());
        radiusClientInfo.setUsedGuestLastUpTime(guest.getLastUpTime());
    }
}
