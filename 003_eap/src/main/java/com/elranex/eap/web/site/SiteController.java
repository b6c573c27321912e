/*
 * Handles site administration as JSON: creating, listing (whole or paged for a grid), renaming,
 * deleting sites, moving an access point to another site, assigning site privileges to a user, and
 * switching the current user's site. Privilege lookups through PrivilegeServiceI decide which
 * sites a user sees, and returned lists carry lastVisited or selected flags for the client.
 * Switching acts on the Shiro principal and, on success, rebinds the session's site in SiteHolder
 * and flags the hotspot session for refresh. Most mutating endpoints reject blank parameters with
 * ConstVar.PARAM_ERROR_OR before calling the service.
 */
package com.elranex.eap.web.site;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.account.User;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.site.Privilege;
import com.elranex.eap.domain.site.Site;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.monitor.hotspot.security.HotspotSessionManager;
import com.elranex.eap.monitor.site.service.SiteServiceI;
import com.elranex.eap.user.service.PrivilegeServiceI;
import com.elranex.eap.user.service.RoleService;
import com.elranex.eap.user.service.UserService;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.validator.Validator;
import com.elranex.eap.web.site.pageinfo.UserSites;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/site")
public class SiteController {

	@Autowired
	private SiteServiceI siteService;

	@Autowired
	private PrivilegeServiceI privilegeService;

	@Autowired
	private RoleService roleService;

	@Autowired
	private UserService userService;

	@Autowired
	private HttpServletRequest request;

	private Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * add new site
	 * 
	 * @param userName
	 * @param name
	 * @return
	 */
	@RequestMapping("addSite")
	@ResponseBody
	public OperationResult addSite(String userName, String name) {
		if (StringUtil.isNull(userName) || StringUtil.isNull(name)) {
			return ConstVar.PARAM_ERROR_OR;
		}
		// The name is checked against bounds 1 and 32 before any Site is built; on failure the
		// service is never called.
		if (!Validator.validatorStr(name, 1, 32)) {
			return new OperationResult(false, "Site name must be 1-32 characters.");
		}
		Site site = new Site(name, false);
		OperationResult or = siteService.addSite(site);
		if (!or.isSuccess()) {
			return or;
		}
		// A successful service result is replaced by the shared success constant, so any message
		// or value the service returned is dropped.
		return ConstVar.SUCCESS_OR;
	}

	@RequestMapping("getAllSites")
	@ResponseBody
	public List<Site> getSites() {
		return siteService.getSites();
	}

	/**
	 * get sites for grid
	 * 
	 * @param queryData
	 * @return
	 */
	@RequestMapping("getGridSites")
	@ResponseBody
	public Grid<Site> getSites(QueryData queryData) {
		// Without a sort column the grid falls back to id ascending; any sort order sent without a
		// column is overwritten.
		if (StringUtil.isNull(queryData.getSortName())) {
			queryData.setSortName("id");
			queryData.setSortOrder("asc");
		}
		Grid<Site> grid = new Grid<Site>(queryData);
		// The total is counted before the page is fetched, and both use the same grid built from
		// queryData.
		long total = siteService.count(grid);
		grid.setTotalRows(total);
		List<Site> siteList = siteService.getList(grid);
		grid.setData(siteList);
		return grid;
	}

	/**
	 * get sites for login user who can configure the sites
	 * 
	 * @param userName
	 * @return
	 */
	@RequestMapping("getUserSites")
	@ResponseBody
	public List<Site> getUserSites(String userName) {
		List<Privilege> userPrivileges = privilegeService.getUserPrivileges(userName);
		// Same contract as the hotspot variant: no privileges gives null, and the site equal to
		// the user's last site is flagged lastVisited.
		if (CollectionUtils.isEmpty(userPrivileges)) {
			return null;
		}
		User loginUser = userService.getUserByName(userName);
		String lastVisitedSite = loginUser.getLastSite();
		List<Site> userSites = new ArrayList<Site>();
		for (Privilege p : userPrivileges) {
			Site site = siteService.getSiteBySiteName(p.getSiteName());
			if (site.getSiteName().equals(lastVisitedSite)) {
				site.setLastVisited(true);
			}
			userSites.add(site);
		}
		return userSites;
	}

	/**
	 * delete site
	 * 
	 * @param userName
	 * @param siteName
	 * @return
	 */
	@RequestMapping("deleteSite")
	@ResponseBody
	public OperationResult deleteSite(String userName, String siteName) {
		if (StringUtil.isNull(siteName) || StringUtil.isNull(userName)) {
			return ConstVar.PARAM_ERROR_OR;
		}

		return siteService.deleteSite(userName, siteName);
	}

	/**
	 * refresh site: add it when siteName is empty, otherwise rename it
	 * 
	 * @param siteName
	 * @param name
	 * @return
	 */
	@RequestMapping("refreshSite")
	@ResponseBody
	public OperationResult refreshSite(String siteName, String name) {
		// A blank siteName turns the call into creating a site called name; otherwise siteName is
		// renamed to name.
		if (StringUtil.isNull(siteName)) {
			return siteService.addSite(new Site(name, false));
		}
		return siteService.setSiteName(siteName, name);
	}

	/**
	 * switch select site for visiting
	 * 
	 * @param userName
	 * @param selectSite
	 * @return
	 */
	@RequestMapping("switchSite")
	@ResponseBody
	public OperationResult switchSite(String userName, String selectSite) {
		// The switch is made for the logged-in Shiro principal.
		String currentUserName = (String) SecurityUtils.getSubject().getPrincipal();
		OperationResult or = siteService.switchSite(currentUserName, selectSite);
		if (or.isSuccess()) {
			String sessionId = request.getSession().getId();
			SiteHolder.bindSessionSite(sessionId, (String) or.getValue());
			// Besides rebinding the session's site, the session is flagged in
			// HotspotSessionManager as needing refresh after the site change.
			HotspotSessionManager.setNeedRefresh(sessionId, true);
		}
		return or;
	}

	@RequestMapping("assignPrivileges")
	@ResponseBody
	public OperationResult assignPrivilege(@RequestBody UserSites userSites) {
		// A user name and at least one selected site are required; an empty selection is a
		// parameter error rather than a way to clear privileges.
		if (userSites == null || userSites.getUserName() == null
				|| CollectionUtils.isEmpty(userSites.getSelectSites())) {
			return ConstVar.PARAM_ERROR_OR;
		}
		return new OperationResult(privilegeService.refreshUserPrivileges(userSites.getUserName(), userSites.getSelectSites()));
	}

	@RequestMapping("getConfiguableSites")
	@ResponseBody
	public List<Site> getConfiguableSites(String userName) {
		// Candidates are the sites the current principal can access; the target user's privileges
		// only mark which of those are selected.
		String currentUserName = (String) SecurityUtils.getSubject().getPrincipal();
		List<Site> sites = siteService.getUserSites(currentUserName);
		if (CollectionUtils.isEmpty(sites)) {
			return sites;
		}
		List<Privilege> privileges = privilegeService.getUserPrivileges(userName);
		// A target user with no privileges gets the full candidate list with nothing selected.
		if (CollectionUtils.isEmpty(privileges)) {
			return sites;
		}

		for (Privilege privilege : privileges) {
			// Privileges for sites outside the principal's list give -1 and are skipped; e.g.
			// principal sites [A, B, C] and user privileges [B, D] select only B.
			int index = this.getPrivilegeIndex(privilege, sites);
			if (index > -1) {
				sites.get(index).setSelected(true);
			}
		}
		return sites;
	}

	/**
	 * get site index of privilege in sites
	 * 
	 * @param privilege
	 * @param sites
	 * @return
	 */
	private int getPrivilegeIndex(Privilege privilege, List<Site> sites) {
		// Linear scan that returns the first position whose site name equals the privilege's site
		// name, or -1 if none does.
		int index = -1;
		for (int i = 0; i < sites.size(); i++) {
			if (sites.get(i).getSiteName().equals(privilege.getSiteName())) {
				return i;
			}
		}
		return index;
	}

	@RequestMapping("moveSite")
	@ResponseBody
	public OperationResult moveSite(String apMac, String moveSite) {
		// Both the access point MAC and the target site must be non-blank before the service is
		// asked to move it.
		if (StringUtil.isNull(apMac) || StringUtil.isNull(moveSite)) {
			return ConstVar.PARAM_ERROR_OR;
		}
		return siteService.moveSite(apMac, moveSite);
	}
}
