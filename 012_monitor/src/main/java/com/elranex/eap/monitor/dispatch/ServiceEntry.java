/*
 * Pairs one registered service object with the user roles that ServiceDispatcher requires a caller
 * to hold before it invokes that object's methods by reflection.
 */
package com.elranex.eap.monitor.dispatch;

import com.elranex.eap.user.permission.UserAccessLevel;

import java.util.Set;

public class ServiceEntry {
	Object service;
	private Set<UserAccessLevel> userRoles;

	public Object getService() {
		return service;
	}

	public void setService(Object service) {
		this.service = service;
	}

	public Set<UserAccessLevel> getUserRoles() {
		return userRoles;
	}

	public void setUserRoles(Set<UserAccessLevel> userRoles) {
		this.userRoles = userRoles;
	}
}
