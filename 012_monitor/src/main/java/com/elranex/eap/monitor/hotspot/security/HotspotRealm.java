/*
 * Shiro realm that authenticates and authorizes hotspot operators looked up through
 * OperatorServiceI. supports accepts only HotspotAuthToken, so Shiro routes just those tokens to
 * doGetAuthenticationInfo. That method returns the operator's name and stored password under this
 * realm's name. The same realm name later lets doGetAuthorizationInfo pick the principal out of
 * the collection and load the operator's role name and permission strings.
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
    private Logger log = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private OperatorServiceI operatorService;

    public OperatorServiceI getOperatorServiceI() {
        return operatorService;
    }

    public void setOperatorServiceI(OperatorServiceI operatorServiceI) {
        this.operatorService = operatorServiceI;
    }

    /**
     * Returns null, meaning no roles or permissions, when the principals hold nothing from this
     * realm or no operator has that name; only the first principal from this realm is used.
     */
    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        Collection c = principals.fromRealm(this.getName());
        if (c.isEmpty()) {
            return null;
        } else {
            String username = (String) c.iterator().next();
            log.debug("hotspot authorization: " + username);
            Operator operator = operatorService.getOperByName(username);

            if (null != operator) {
                SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
                Role role = operator.getRole();
                info.addRole(role.getName());
                info.addStringPermissions(role.getPermissions());
                return info;
            }
            return null;
        }
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
        // The cast holds because supports admits only HotspotAuthToken.
        HotspotAuthToken hotspotToken = (HotspotAuthToken)token;
        Operator oper = operatorService.getOperByName(hotspotToken.getUsername());
        if (null == oper) {
            return null;
        }
        // The credentials matcher compares the stored password with the token's password; for an
        // unknown name the null above makes Shiro report an unknown account.
        return new SimpleAuthenticationInfo(oper.getName(), oper.getPassword(), this.getName());
    }

    @Override
    public boolean supports(AuthenticationToken token) {
        return token instanceof HotspotAuthToken;
    }

    /**
     * This fixed name matches the bean name and HotspotAuthToken.getRealmName, and it tags the
     * principals created in doGetAuthenticationInfo.
     */
    @Override
    public String getName() {
        return "hotspotRealm";
    }
}
