/*
 * Shiro realm that authenticates and authorizes hotspot operators through OperatorServiceI. At
 * login, supports admits only HotspotToken, and doGetAuthenticationInfo loads the operator by user
 * name and hands Shiro the stored password to compare. Later, authorization reads back the user
 * name principal recorded under this realm's name and grants the operator's role and that role's
 * permissions. Both steps depend on getOperByName and on the fixed realm name.
 */
package com.elranex.eap.monitor.hotspot.security;

import com.elranex.eap.domain.account.Role;
import com.elranex.eap.domain.hotspot.Operator;
import com.elranex.eap.monitor.hotspot.service.OperatorServiceI;

import java.util.Collection;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("hotspotRealm")
public class HotspotRealm extends AuthorizingRealm {
    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private OperatorServiceI operatorServiceI;

    public OperatorServiceI getOperatorServiceI() {
        return operatorServiceI;
    }

    public void setOperatorServiceI(OperatorServiceI operatorServiceI) {
        this.operatorServiceI = operatorServiceI;
    }

    // 授权
    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        // Only principals recorded by this realm count; an empty collection means the subject did
        // not log in here, so no roles or permissions are granted.
        Collection collection = principals.fromRealm(this.getName());
        if (collection.isEmpty()) {
            return null;
        }

        // The first principal is the operator name that doGetAuthenticationInfo stored as the
        // principal.
        String userName = (String) collection.iterator().next();
        logger.debug("hotspot authorization: " + userName);

        Operator operator = operatorServiceI.getOperByName(userName);
        if (null != operator) {
            SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();

            // One role per operator: its name becomes the Shiro role, and its permission strings
            // are granted as they are.
            Role role = operator.getRole();
            info.addRole(role.getName());
            info.addStringPermissions(role.getPermissions());
            return info;
        } else {
            return null;
        }
    }

    // 认证
    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
        // 用户名/密码为数据库中的用户名/密码
        HotspotToken hotToken = (HotspotToken) token;
        // The cast above holds because supports admits only HotspotToken; an unknown name yields
        // null, meaning this realm has no such account.
        Operator operator = operatorServiceI.getOperByName(hotToken.getUsername());
        if (null == operator) {
            return null;
        }

        // The realm's credentials matcher compares the submitted password with
        // operator.getPassword(); the name becomes the principal that authorization reads back.
        return new SimpleAuthenticationInfo(
                operator.getName(),
                operator.getPassword(),
                this.getName()
        );
    }

    @Override
    public boolean supports(AuthenticationToken token) {
        return token instanceof HotspotToken;
    }

    /**
     * This fixed name matches the bean name and HotspotToken.getRealmName, and principals are
     * stored and looked up under it, so all three must change together.
     */
    public String getName() {
        return "hotspotRealm";
    }
}
