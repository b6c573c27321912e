/*
 * Shiro authenticator that sends a HotspotAuthToken only to the realm whose name matches the
 * token's realm name, and leaves every other token to the default ModularRealmAuthenticator
 * handling across all configured realms.
 */
package com.elranex.eap.web.filter;

import com.elranex.eap.monitor.hotspot.security.HotspotAuthToken;

import java.util.Collection;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.pam.ModularRealmAuthenticator;
import org.apache.shiro.realm.Realm;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiLoginAuthenticator extends ModularRealmAuthenticator{

	private Logger logger = LoggerFactory.getLogger(this.getClass());
	
	@Override
    protected AuthenticationInfo doAuthenticate(
            AuthenticationToken authenticationToken) throws AuthenticationException {
		logger.debug("do authenticate");
		if(authenticationToken instanceof HotspotAuthToken) {
		    Realm hotspotRealm = this.lookupRealm(((HotspotAuthToken)authenticationToken).getRealmName());
	        // Only the chosen realm is consulted, so other realms play no part in hotspot logins.
	        return doSingleRealmAuthentication(hotspotRealm, authenticationToken);
	    } else {
	    	return super.doAuthenticate(authenticationToken);
	    }
	}
	
	/**
	 * Names match case-insensitively and the first match in getRealms() order wins; if none
	 * matches, authentication fails with an AuthenticationException naming the requested realm.
	 */
	protected Realm lookupRealm(String realmName) throws AuthenticationException {  
        
        Collection<Realm> realms = getRealms();  
        
        for(Realm realm : realms) {   
        	
            if(realm.getName().equalsIgnoreCase(realmName)) {   
                return realm;   
            }   
        }   
        
        throw new AuthenticationException("No realm configured for Client " + realmName);  
    }  
}
