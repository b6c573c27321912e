/*
 * Spring MVC interceptor that, before a handler runs, binds the current site to the handling
 * thread through SiteHolder, keyed by the HTTP session id, unless isExcludeUrl matches the request
 * URI. It never blocks a request, since preHandle returns true on both paths.
 */
package com.elranex.eap.web.common.interceptor;

import com.elranex.eap.context.SiteHolder;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class SiteInterceptor extends HandlerInterceptorAdapter{
	
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	
	private List<String> excludeUrls;
	
	public void setExcludeUrls(List<String> excludeUrls) {
		this.excludeUrls = excludeUrls;
	}

	@Override
	public boolean preHandle(HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse, Object o) 
					throws Exception {
		
		String handleUrl = httpServletRequest.getRequestURI();
		if(this.isExcludeUrl(handleUrl)){
			logger.debug("is exclued url, no need to set site info : " + handleUrl);
			return true;
		}
		// getSession() with no argument creates an HTTP session when none exists, so an id is
		// available here.
		SiteHolder.setThreadSiteBySession(httpServletRequest.getSession().getId());
		return true;
		
	}
	
	private boolean isExcludeUrl(String url){
		if(CollectionUtils.isEmpty(this.excludeUrls)){
			return true;
		}
		
		for(String excludeUrl : this.excludeUrls){
			// Matching is by suffix of the whole URI, so an entry "/login" matches both "/login"
			// and "/eap/login".
			if(url.endsWith(excludeUrl)){
				return true;
			}
		}
		return false;
	}
}
