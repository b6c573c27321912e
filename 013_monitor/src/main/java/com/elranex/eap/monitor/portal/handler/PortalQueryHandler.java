/*
 * Answers an AP's portal query by telling it which of its clients are authorized. handleEvent
 * fetches the guest and AP services into fields, then passes the event's device id, used as the AP
 * MAC, and the decoded PortalQueryBody to handleQuery. handleQuery resolves the AP's site and
 * turns each queried client into an AuthedUser through buildAuthedUser. sendAuthorization then
 * publishes them all to that AP as one EVENT_PORTAL_AUTH message.
 */
package com.elranex.eap.monitor.portal.handler;

import com.elranex.eap.device.Event;
import com.elranex.eap.device.EventType;
import com.elranex.eap.device.handler.AbstractEventHandler;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.domain.message.body.AuthorizationBody;
import com.elranex.eap.domain.message.body.PortalQueryBody;
import com.elranex.eap.domain.portal.AuthedUser;
import com.elranex.eap.domain.portal.Guest;
import com.elranex.eap.domain.portal.QueryInfo;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.monitor.event.PublishEvent;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.portal.service.GuestServiceI;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

public class PortalQueryHandler extends AbstractEventHandler {

    private static final Logger logger = LoggerFactory.getLogger(PortalQueryHandler.class);
    /**
     * Both service fields are assigned on each event in handleEvent and read later by handleQuery
     * and buildAuthedUser, so they must be set before a query is handled.
     */
    private GuestServiceI guestService;
    private ApServiceI apService;

    /**
     * This handler builds no message here; its reply goes out through PublishEvent.
     */
    @Override
    protected Message createMessage() {
        return null;
    }

    @Override
    protected void handleEvent(Event event) {
        // The services are looked up on every event rather than injected. When the context is
        // null, an error is logged and the event is still processed.
        WebApplicationContext webApplicationContext = WebApplicationContextHolder.getWebApplicationContext();
        if (null != webApplicationContext){
            guestService =  (GuestServiceI)webApplicationContext.getBean("guestService");
            apService = webApplicationContext.getBean(ApServiceI.class);
        }else {
            logger.error("web application context is null");
        }


        logger.debug("query listening get one");
        // The inbound message content must be an EapMessage whose body is a PortalQueryBody, or
        // these casts throw.
        EapMessage eapMessage = (EapMessage) (event.getIn()).getMessageContent();

        PortalQueryBody portal =  (PortalQueryBody) (eapMessage.getBody());

        if (logger.isDebugEnabled()) {
            logger.debug("RECIEVE QUERY INFO:" + portal.toString());
        }
        handleQuery(event.getDeviceId(), portal);


    }


    private void handleQuery(String mac ,PortalQueryBody portalQueryBody) {
        String site = apService.getSiteByApMac(mac);
        // With no site for the AP, nothing is published to it at all.
        if(site==null){
            logger.error("Failed to get site of ap {}",mac);
            return;
        }
        SiteHolder.setThreadSite(site);

        List<QueryInfo> queryInfoList = portalQueryBody.getQueryInfos();

        List<AuthedUser> authedUserList = new ArrayList<>();
        logger.debug("handleQuery size: {}", queryInfoList.size());

        // Produces one AuthedUser per query entry, in the same order. An empty query list still
        // publishes an authorization with an empty list.
        for (QueryInfo queryInfo : queryInfoList){
             Guest authInfo = guestService.getAuthInfoByRadioId(site, queryInfo.getClientMac(), queryInfo.getRadioId(), queryInfo.getSsid(), mac);
             authedUserList.add(buildAuthedUser(authInfo, queryInfo));
        }

        sendAuthorization(authedUserList, mac);

    }

    private  AuthedUser buildAuthedUser(Guest guest, QueryInfo queryInfo){

        AuthedUser  authedUser = new AuthedUser();
       // An unmatched client gets result 0 with only its MAC, radio and SSID. A matched one gets 1
       // plus the guest's start and end times and limit settings. Example: three entries where
       // only the second has a guest yield results 0, 1, 0.
       if (null == guest){
            authedUser.setAuthedResult(0);
           authedUser.setClientMac(queryInfo.getClientMac());
           authedUser.setRadioId(queryInfo.getRadioId());
           authedUser.setSsid(queryInfo.getSsid());
       }
       else{
            authedUser.setAuthedResult(1);
           authedUser.setClientMac(queryInfo.getClientMac());
           authedUser.setSsid(queryInfo.getSsid());
           authedUser.setRadioId(queryInfo.getRadioId());
           authedUser.setStartTime(guest.getStart());
           authedUser.setEndTime(guest.getEnd());
           guestService.setGuestLimitConfigToAuthedUser(authedUser,guest);
       }
        return authedUser;
    }


    private void sendAuthorization(List<AuthedUser> authedUserList, String mac) {


        AuthorizationBody authorization = new AuthorizationBody();
        authorization.setAuthedUsers(authedUserList);

        if (logger.isDebugEnabled()) {
            logger.debug("Send Portal Auth Message :" + authorization.toString());
        }
        PublishEvent
            .publishEvent(
                EventType.EVENT_PORTAL_AUTH,
                AuthorizationBody.class, authorization, mac);
    }


}
