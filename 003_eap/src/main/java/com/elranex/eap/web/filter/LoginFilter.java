/*
 * Shiro access filter for the main UI: a request passes when the subject has a principal and
 * OnlineSessionManager does not report its session as logged out. Denied requests log the subject
 * out; ajax or app clients then receive a 403 with a sessionStatus timeout header instead of a
 * redirect, while page requests are saved and redirected to login.
 */
package com.elranex.eap.web.filter;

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

public class LoginFilter extends AccessControlFilter{

	private final Logger logger = LoggerFactory.getLogger(this.getClass());
		
	@Override
	protected boolean isAccessAllowed(ServletRequest request,
			ServletResponse response, Object mappedValue) throws Exception {
		Subject subject = getSubject(request, response);
		String username = (String)subject.getPrincipal();
		// The session id is read before the null-principal check, so an anonymous request also
		// obtains a Shiro session.
		String sessionId = (String)subject.getSession().getId();
		
		if(username == null){
			return false;
		} else if (OnlineSessionManager.isLoggedOut(username, sessionId)) {
			logger.debug("Online session is forced out.");
            return false;
		}
		return true;
	}


	@Override
	protected boolean onAccessDenied(ServletRequest request, ServletResponse response) throws Exception {
		Subject subject = getSubject(request, response);
	    if (subject != null) {
	    	subject.logout();
	    }

	    if(RequestHelper.isAjax((HttpServletRequest)request) || RequestHelper.isByApp((HttpServletRequest)request)){
	    	logger.debug("Request is app: " + RequestHelper.isByApp((HttpServletRequest)request));
	    	logger.debug("This is ajax/app request, no redirection, but add header.");
			RequestHelper.toHttpResponse(response).addHeader("sessionStatus", "timeout");
			RequestHelper.toHttpResponse(response).setStatus(HttpResponseStatus.FORBIDDEN.code());
	    } else {
	    	logger.debug("Just perform the normal redirection.");
			saveRequestAndRedirectToLogin(request, response);  
	    }
		// Returning false tells Shiro to stop the filter chain, so the handler never runs after a
		// denial.
		return false;
	}
	
}
