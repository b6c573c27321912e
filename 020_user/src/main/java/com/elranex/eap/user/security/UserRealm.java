/*
 * Shiro realm that authenticates username-password logins against users fetched through
 * UserService, and authorizes them with their single role and that role's permission strings.
 * Authentication hands Shiro the stored name and password, and the matcher installed in the
 * constructor does the comparison. Authorization looks the user up again by the principal this
 * realm recorded.
 */
package com.elranex.eap.user.security;

import com.elranex.eap.domain.account.Role;
import com.elranex.eap.domain.account.User;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.user.service.PrivilegeServiceI;
import com.elranex.eap.user.service.UserService;

import java.util.Collection;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

// 用户名和密码 认证.
@Component("userRealm")
@KeepClass
public class UserRealm extends AuthorizingRealm {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private UserService userService;

    @Autowired
    private PrivilegeServiceI privilegeService;

    public UserRealm() {
        // Installs PasswordHasher's matcher so Shiro checks the submitted password against the
        // stored one by that scheme rather than by plain equality.
        setCredentialsMatcher(PasswordHasher.credentialsMatcher());
    }

    public UserService getUserService() {
        return userService;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    /**
     * 认证回调函数,登录时调用. 当执行SecurityUtils.getSubject().login()时 才会跳用该方法
     */
    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken authcToken) throws AuthenticationException {
        // The cast assumes login() was given a UsernamePasswordToken; its username selects the
        // user record.
        UsernamePasswordToken token = (UsernamePasswordToken) authcToken;
        User user = userService.getUserByName(token.getUsername());
        // 从数据库获取对应用户名密码的用户
        String userName = user.getName();
        String pwd = user.getPassword();
        // The stored name becomes the principal and the stored password the credentials, and Shiro
        // then checks the token's password with the matcher. getName() tags the principal with
        // this realm so doGetAuthorizationInfo can find it.
        SimpleAuthenticationInfo simpleAuthenticationInfo = new SimpleAuthenticationInfo(userName, pwd, getName());
        return simpleAuthenticationInfo;
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        logger.debug("user realm , authorization.");
        // Only principals recorded by this realm count; with none, returning null grants nothing
        // here.
        Collection<String> collection = principals.fromRealm(getName());
        if (collection.isEmpty()) {
            return null;
        } else {
            // The first principal is the user name stored at authentication; a user no longer
            // found falls through to null.
            String uname = collection.iterator().next();
            User user = userService.getUserByName(uname);
            if (user != null) {
                SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
                Role role = user.getRole();
                info.addRole(role.getName());
                // 根据用户角色查询权限
                info.addStringPermissions(role.getPermissions());
                return info;
            }
        }
        return null;
    }

}
