/*
 * Handles operator login for the hotspot portal. GET sends the browser to the setup wizard until
 * the system is configured, and to the hotspot index when the Shiro subject is already
 * authenticated; otherwise it renders the login view. POST validates the name, returns early for
 * an already authenticated subject, requires at least one site privilege, and then logs in through
 * Shiro with a HotspotAuthToken. After a successful login the session id is registered with the
 * hotspot session manager and the permission registry, the operator's role permissions are
 * attached, and the session is bound to the operator's last site.
 */
package com.elranex.eap.web.hotspot;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.hotspot.Operator;
import com.elranex.eap.domain.site.Privilege;
import com.elranex.eap.domain.system.Stat;
import com.elranex.eap.monitor.hotspot.security.HotspotSessionManager;
import com.elranex.eap.monitor.hotspot.security.HotspotAuthToken;
import com.elranex.eap.monitor.hotspot.security.SessionPermissionRegistry;
import com.elranex.eap.monitor.hotspot.service.OperatorServiceI;
import com.elranex.eap.monitor.system.service.ISystemService;
import com.elranex.eap.user.constants.UserParamConfig;
import com.elranex.eap.user.service.PrivilegeServiceI;
import com.elranex.eap.util.validator.UserValidator;

import java.util.List;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value="/hotspot")
public class HotspotLoginController {
	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	@Autowired
	private ISystemService systemService;
	@Autowired
	private OperatorServiceI operatorService;
	@Autowired
	private PrivilegeServiceI privilegeService;
	
	@RequestMapping(value = "/login",method=RequestMethod.GET)
	public String login(){
		
		// A missing system stat is treated the same as an unconfigured system.
		Stat systemStat = systemService.getSystemStat();
		if(systemStat==null || !systemStat.isConfigured()){
			return "redirect:/wizard/c";
		}
		
		Subject sb = SecurityUtils.getSubject();
		if(sb.getPrincipal()!=null&&sb.isAuthenticated()){
			return "redirect:/hotspot/index";
		}
		return "/hotspot/login";
	}
	
	@RequestMapping(value="/login",method=RequestMethod.POST)
	@ResponseBody
	public OperationResult login(Operator operator){
		if(operator == null){
			return new OperationResult(false, "Illegal parameter.");
		}
		logger.debug("User name: "+operator.getName());
		// The name must pass the user-name check with a length from 1 to MAX_USER_NAME_LEN.
		if(!UserValidator.isUserName(operator.getName(), 1, UserParamConfig.MAX_USER_NAME_LEN)){
			return new OperationResult(false, "Invalid user name.");
		}
		Subject curUser = SecurityUtils.getSubject();
		// The session id is taken before login and serves as the key for every registration made
		// after a successful login.
		String sessionId = (String) curUser.getSession().getId();
		logger.debug(" hotspot sessionid:" + sessionId);

		// An already logged-in subject gets success without its submitted name or password being
		// checked.
		if(curUser.getPrincipal()!=null&&curUser.isAuthenticated()){
			logger.debug("current subject is authenticated.");
			return new OperationResult(true,"Login with existed Operator successfully.");
		}
		// The privilege check comes before authentication, so a name with no site privileges is
		// refused before its password is tried.
		List<Privilege> adminPriv = privilegeService.getUserPrivileges(operator.getName());
		if(CollectionUtils.isEmpty(adminPriv)){
			return new OperationResult(false, "Current user has no privilege to visit any site.");
		}
		
		HotspotAuthToken token = new HotspotAuthToken(operator.getName(), operator.getPassword());
		try{
			// Any exception from the login, the registrations or the operator lookup is reported
			// as a failed authentication.
			curUser.login(token);
			HotspotSessionManager.setSession(operator.getName(), sessionId);
			SessionPermissionRegistry.addSession(operator.getName(), sessionId);
			SessionPermissionRegistry.addPermissions(operator.getName(), operatorService.getOperByName(operator.getName()).getRole().getPermissions());
		}catch(Exception e){
			return new OperationResult(false, "Login authentication failed.");
		}
		
		// bind session to site.
		String site = operatorService.getOperByName(operator.getName()).getLastSite();
		// Binding happens after the try block, so it runs only when login and registration
		// completed without an exception.
		SiteHolder.bindSessionSite(sessionId, site);
		
		return new OperationResult(true,"Operator Log in successfully.");
	}
}
