/*
 * Drives login and logout through Shiro. The GET login page sends an unconfigured system to the
 * setup wizard, and skips the form for a subject that is authenticated and not marked logged out
 * for its session. POST login authenticates, records the session in OnlineSessionManager, and
 * completes only if the user has a last site; it then registers the role's permissions in
 * UserSessions and binds the session to that site in SiteHolder. Logout clears the Shiro login,
 * the online-session record, the hotspot session and the site binding for the session id.
 */
package com.elranex.eap.web.user;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.account.User;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.system.Stat;
import com.elranex.eap.monitor.hotspot.security.HotspotSessionManager;
import com.elranex.eap.monitor.system.service.ISystemService;
import com.elranex.eap.user.session.UserSessions;
import com.elranex.eap.user.constants.UserParamConfig;
import com.elranex.eap.user.service.UserService;
import com.elranex.eap.user.session.OnlineSessionManager;
import com.elranex.eap.util.validator.UserValidator;

import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping
public class LoginController {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private UserService userService;

    @Autowired
    private ISystemService systemService;

    @Autowired
    private HttpServletRequest request;

    @RequestMapping(value = "/login", method = RequestMethod.GET)
    public String login() {
        Stat systemStat = systemService.getSystemStat();
        // A missing system stat is treated the same as an unconfigured system.
        if (null == systemStat || !systemStat.isConfigured()) {
            return "redirect:/wizard/c";
        } else {
            Subject sb = SecurityUtils.getSubject();
            String username = (String) sb.getPrincipal();
            String sessionId = (String) sb.getSession().getId();
            // A session flagged as logged out in OnlineSessionManager gets the form again even
            // while Shiro still reports it authenticated.
            if (sb.getPrincipal() != null && sb.isAuthenticated()
                && !OnlineSessionManager.isLoggedOut(username, sessionId)) {

                return "redirect:/index.jsp";
            }
            return "/user/login";
        }
    }

    @RequestMapping(value = "/login", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult login(User user) {
        if (user == null) {
            return new OperationResult(false, "Illegal parameter.");
        }

        // The user name is checked against the configured minimum and maximum lengths before any
        // authentication attempt.
        if (!UserValidator.isUserName(user.getName(), UserParamConfig.MIN_USER_NAME_LEN,
            UserParamConfig.MAX_USER_NAME_LEN)) {
            return new OperationResult(false, "Invalid username.");
        }

        UsernamePasswordToken token = new UsernamePasswordToken(user.getName(), user.getPassword());
        Subject curUser = SecurityUtils.getSubject();
        // The session id is captured before login and used for every later registration and
        // binding in this request.
        String sessionId = (String) curUser.getSession().getId();
        try {
            curUser.login(token);
            OnlineSessionManager.setSession(user.getName(), sessionId);
            logger.debug("main login, username:" + user.getName() + ", sessionid:" + sessionId);
        } catch (Exception e) {
            // Any exception, whether from Shiro's login or from setSession, yields the same
            // generic failure message.
            return new OperationResult(false, "Sign in authentication failed.");
        }

        User dbUser = userService.getUserByName(user.getName());
        String site = dbUser.getLastSite();
        // A user with no last site is treated as having no site access: the fresh login is undone
        // in Shiro and in OnlineSessionManager before failing.
        if (site == null) {
        	curUser.logout();
        	OnlineSessionManager.removeSession(user.getName(), sessionId);
        	return new OperationResult(false, null, "You do not have any site permissions, sign in failed.");
        }
        // the role's permissions, as the multi-control dispatcher reads them for this user
        UserSessions.addPermissions(dbUser.getName(), dbUser.getRole().getPermissions());
        //bind session and site
        logger.debug("bind session and site : " + sessionId + ", " + site);
        SiteHolder.bindSessionSite(sessionId, site);
        // The role name travels back as the result's value for the client.
        return new OperationResult(true, "Log in successfully.", dbUser.getRoleName());
    }

    @RequestMapping(value = "/logout", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult logout() {
        Subject curUser = SecurityUtils.getSubject();
        String username = (String) curUser.getPrincipal();
        String sessionId = (String) curUser.getSession().getId();
        // Principal and session id are read first because Shiro's logout clears the subject's
        // principal and stops its session.
        curUser.logout();
        OnlineSessionManager.removeSession(username, sessionId);
        HotspotSessionManager.removeSessionById(sessionId);
        logger.debug("remove site info for session : " + sessionId);
        SiteHolder.removeBySessionId(sessionId);
        return new OperationResult(true, "Log out successfully.");

    }
}
