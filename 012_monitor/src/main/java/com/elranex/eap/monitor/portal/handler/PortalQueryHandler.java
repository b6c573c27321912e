/*
 * Answers an access point's portal query by looking up each queried client's stored guest
 * authorization and broadcasting one authorization reply to that same AP. handleQueryEvent fetches
 * the three service beans from the web application context, unpacks the query body and takes the
 * event's device id as the AP MAC. handleQuery resolves the site, sets it on the thread and builds
 * one AuthedUser per query entry, and sendAuthMessage wraps and broadcasts them. The service
 * fields are instance state that each call with a context overwrites.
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
import com.elranex.eap.monitor.events.MonitorEvents;
import com.elranex.eap.monitor.globalsetting.service.SsidService;
import com.elranex.eap.monitor.monitor.service.ApService;
import com.elranex.eap.monitor.portal.service.GuestService;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

public class PortalQueryHandler extends AbstractEventHandler {
	private static final Logger logger = LoggerFactory.getLogger(PortalQueryHandler.class);

	private GuestService guestService;

	private SsidService ssidSettingService;

	private ApService apService;

	@Override
	protected void handleQueryEvent(Event msg) {
		// Beans are looked up on every call; with a null context only an error is logged and
		// processing goes on with the fields as earlier calls left them.
		WebApplicationContext applicationContext = WebApplicationContextHolder.getWebApplicationContext();

		if (null != applicationContext) {
			guestService = (GuestService) applicationContext.getBean("guestService");
			ssidSettingService = (SsidService) applicationContext.getBean("ssidSettingService");
			apService = (ApService) applicationContext.getBean("apService");
		} else {
			logger.error("web application context is null");
		}

		logger.debug("query listening get one");
		EapMessage eapMessage = (EapMessage) msg.getIn().getMessageContent();
		PortalQueryBody queryBody = (PortalQueryBody) eapMessage.getBody();
		if (logger.isDebugEnabled())
			logger.debug("RECIEVE QUERY INFO:" + queryBody.toString());

		// The device id serves as the AP MAC both for the site lookup and as the broadcast target.
		String apMac = msg.getDeviceId();
		this.handleQuery(apMac, queryBody);

	}

	@Override
	protected Message buildMessage() {
		return null;
	}

	/*************** private methods ****************/
	private void handleQuery(String apMac, PortalQueryBody queryBody) {

		// get ap's site
		String site = apService.getSiteByApMac(apMac);
		// Without a site no guest lookup can run, so the query is dropped and the AP gets no
		// reply.
		if (site == null) {
			logger.error("Failed to get site of ap {}", apMac);
			return;
		}

		// Binds the site to the current thread before the guest lookups below; it is not cleared
		// in this method.
		SiteHolder.setThreadSite(site);

		List<QueryInfo> queryInfos = queryBody.getQueryInfos();
		List<AuthedUser> authedUsers = new ArrayList<AuthedUser>();
		logger.debug("handleQuery size:" + queryInfos.size());

		// One AuthedUser per QueryInfo, in the same order, so an empty query list produces a reply
		// with no users.
		for (QueryInfo queryInfo : queryInfos) {
			Guest guest = null;
			guest = guestService.getAuthInfoByRadioId(site, queryInfo.getClientMac(), queryInfo.getRadioId(),
					queryInfo.getSsid(), apMac);
			AuthedUser authedUser = buildAuthedUser(guest, queryInfo);
			authedUsers.add(authedUser);
		}

		this.sendAuthMessage(authedUsers, apMac);
	}

	private AuthedUser buildAuthedUser(Guest guest, QueryInfo queryInfo) {
		AuthedUser authedUser = new AuthedUser();

		// Result 0 means no guest record was found and carries only the client identity; result 1
		// adds the guest's start and end times plus its limit settings from guestService.
		if (guest == null) {
			authedUser.setAuthedResult(0);
			authedUser.setClientMac(queryInfo.getClientMac());
			authedUser.setRadioId(queryInfo.getRadioId());
			authedUser.setSsid(queryInfo.getSsid());
		} else {
			authedUser.setAuthedResult(1);
			authedUser.setClientMac(queryInfo.getClientMac());
			authedUser.setSsid(queryInfo.getSsid());
			authedUser.setRadioId(queryInfo.getRadioId());
			authedUser.setStartTime(guest.getStart());
			authedUser.setEndTime(guest.getEnd());
			guestService.setGuestLimitConfigToAuthedUser(authedUser, guest);
		}

		return authedUser;
	}

	/**
	 * Sends the authorization results of the queried clients to the ap.
	 */
	private void sendAuthMessage(List<AuthedUser> authedUsers, String apMac) {
		AuthorizationBody authBody = new AuthorizationBody();
		authBody.setAuthedUsers(authedUsers);

		logger.debug("Send Portal Auth Message :" + authBody.toString());
		MonitorEvents.broadcastEvent(EventType.EVENT_PORTAL_AUTH, AuthorizationBody.class, authBody, apMac);
	}

}
