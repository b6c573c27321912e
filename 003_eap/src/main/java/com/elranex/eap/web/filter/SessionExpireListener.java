/*
 * Shiro session listener that, when a session expires, removes its id from both
 * OnlineSessionManager and HotspotSessionManager, which the login filters consult.
 */
package com.elranex.eap.web.filter;

import com.elranex.eap.monitor.hotspot.security.HotspotSessionManager;
import com.elranex.eap.user.session.OnlineSessionManager;

import org.apache.shiro.session.Session;
import org.apache.shiro.session.SessionListenerAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionExpireListener extends SessionListenerAdapter{

	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	  
	@Override
	public void onExpiration(Session session) {
		// The cast expects String session ids, as the login filters do.
		String sessionId = (String)session.getId();
		logger.debug("On expire, remove from online session: " + session.getId());
		OnlineSessionManager.removeSessionById(sessionId);
		HotspotSessionManager.removeSessionById(sessionId);
	}

}
