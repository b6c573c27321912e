/*
 * Serves hotspot operators' site views as JSON: the site bound to the current request, the sites
 * the logged-in operator holds privileges for, and switching to another site. The operator is
 * always taken from the Shiro subject's principal, not from request parameters. A successful
 * switch rebinds the HTTP session to the site name the service returned, through SiteHolder, so
 * later site lookups for that session resolve to it.
 */
package com.elranex.eap.web.site;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.hotspot.Operator;
import com.elranex.eap.domain.site.Privilege;
import com.elranex.eap.domain.site.Site;
import com.elranex.eap.monitor.hotspot.service.OperatorServiceI;
import com.elranex.eap.monitor.site.service.SiteServiceI;
import com.elranex.eap.user.service.PrivilegeServiceI;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/hotspot/site")
public class HotspotSiteController {

	private static final Logger logger = LoggerFactory.getLogger(HotspotSiteController.class);

	@Autowired
	private SiteServiceI siteService;

	@Autowired
	private PrivilegeServiceI privilegeService;

	@Autowired
	private OperatorServiceI operatorService;

	@Autowired
	private HttpServletRequest request;

	/**
	 * get the site bound to the current thread
	 * 
	 * @return
	 */
	@RequestMapping("getCurrentSite")
	@ResponseBody
	public Site getCurrentSite() {
		// The thread-bound site name from SiteHolder is resolved to the full Site entity by name.
		return siteService.getSiteBySiteName(SiteHolder.getThreadSite());
	}

	/**
	 * get sites configured for the logged-in operator
	 * @return
	 */
	@RequestMapping("getOperSites")
	@ResponseBody
	public List<Site> getOperSites(){
		String operName = (String) SecurityUtils.getSubject().getPrincipal();
		 List<Privilege> operPrivileges = privilegeService.getUserPrivileges(operName);
		
		// An operator with no privileges gets null, not an empty list, so callers must handle a
		// null body.
		if (CollectionUtils.isEmpty(operPrivileges)) {
			return null;
		}
		Operator loginOper = operatorService.getOperByName(operName);
		if (loginOper == null) {
			return null;
		}

		// The site matching the operator's stored last site is flagged so the client can preselect
		// it; e.g. privileges for "A" and "B" with last site "B" give [A, B] with only B marked
		// lastVisited.
		String lastVisitedSite = loginOper.getLastSite();
		List<Site> operSites = new ArrayList<Site>();
		for (Privilege p : operPrivileges) {
			Site site = siteService.getSiteBySiteName(p.getSiteName());
			if (site.getSiteName().equals(lastVisitedSite)) {
				site.setLastVisited(true);
			}
			operSites.add(site);
		}
		return operSites;
	}

	/**
	 * switch site for hotspot operator
	 * @param selectSite
	 * @return
	 */
	@RequestMapping("switchSiteHs")
	@ResponseBody
	public OperationResult switchSiteHs(String selectSite) {
		OperationResult or = siteService.switchSiteHs((String) SecurityUtils.getSubject().getPrincipal(), selectSite);
		if (or.isSuccess()) {
			// The session is bound only on success, and to the site name carried in the result's
			// value.
			SiteHolder.bindSessionSite(request.getSession().getId(), (String) or.getValue());
		}
		return or;
	}
}
