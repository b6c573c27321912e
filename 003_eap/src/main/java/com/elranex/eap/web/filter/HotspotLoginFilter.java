/*
 * Shiro access filter for hotspot pages: it admits a subject with a principal whose session at
 * least one of the hotspot and online session managers still counts as live, and signals pending
 * page refreshes by header. On denial it logs the subject out, then answers ajax requests with a
 * 403 and a timeout header, or saves other requests and redirects to login.
 */
package com.elranex.eap.web.filter;

import com.elranex.eap.monitor.hotspot.security.HotspotSessionManager;
import com.elranex.eap.user.session.OnlineSessionManager;
import com.elranex.eap.web.httputil.RequestHelper;

import io.netty.handler.codec.http.HttpResponseStatus;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.filter.AccessControlFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HotspotLoginFilter extends AccessControlFilter{

	private final Logger logger = LoggerFactory.getLogger(this.getClass());
		
	@Override
	protected boolean isAccessAllowed(ServletRequest request,
			ServletResponse response, Object mappedValue) throws Exception {
		Subject subject = getSubject(request, response);
		String username = (String)subject.getPrincipal();
		
		String sessionId = (String)subject.getSession().getId();
		
		if(username == null){
			return false;
		} else if (HotspotSessionManager.isLoggedOut(username, sessionId) 
				&& OnlineSessionManager.isLoggedOut(username, sessionId)) {
			logger.debug("Online session is forced out.");
            return false;
		}

		// The flag is cleared only after the header is sent, and URIs containing "print" skip this
		// block, so the flag waits for the next non-print request.
		if (HotspotSessionManager.getNeedRefresh(sessionId) 
				&& !((HttpServletRequest)request).getRequestURI().contains("print")) {
			RequestHelper.toHttpResponse(response).addHeader("sessionStatus", "refresh");
			HotspotSessionManager.setNeedRefresh(sessionId, false);
		}
		return true;
	}

	@Override
	protected boolean onAccessDenied(ServletRequest request, ServletResponse response) throws Exception {
		Subject subject = getSubject(request, response);
	    if (subject != null) {
	    	subject.logout();
	    }

	    if(RequestHelper.isAjax((HttpServletRequest)request)){
	    	logger.debug("This is ajax request, no redirection, but add header.");
		    RequestHelper.toHttpResponse(response).addHeader("sessionStatus", "timeout");
		    RequestHelper.toHttpResponse(response).setStatus(HttpResponseStatus.FORBIDDEN.code());
	    } else {
	    	logger.debug("Just perform the normal redirection.");
			saveRequestAndRedirectToLogin(request, response);  
	    }
		return false;
	}

}
