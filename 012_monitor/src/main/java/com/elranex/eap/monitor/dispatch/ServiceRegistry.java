/*
 * Keeps static maps from method name to ServiceEntry: one for ANON, one for HOTSPOT and one for
 * every other access level. register builds an entry and stores it in the map for its level.
 * getEntry and getService choose the map with the same level switch.
 */
package com.elranex.eap.monitor.dispatch;

import com.elranex.eap.multicontrol.AccessLevel;
import com.elranex.eap.user.permission.UserAccessLevel;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceRegistry {
	private static final Logger log = LoggerFactory.getLogger(ServiceRegistry.class);
	private static final HashMap<String, ServiceEntry> primaryServices = new HashMap<String, ServiceEntry>();
	private static final HashMap<String, ServiceEntry> secondaryServices = new HashMap<String, ServiceEntry>();

	private static final HashMap<String, ServiceEntry> defaultServices = new HashMap<String, ServiceEntry>();

	public static void register(String method, Object service, AccessLevel level, UserAccessLevel... roles) {
		log.trace("Add DispatcherService {} for method {}", service.getClass(), method);

		// A null roles array leaves an empty required set, so a non-ANON call then passes
		// isAllowed with any non-empty caller role set. Calling with no varargs gives an empty
		// array, which has the same effect.
		Set<UserAccessLevel> userRoles = Collections.emptySet();
		if (roles != null) {
			// Duplicate roles collapse and the given order is kept.
			userRoles = new LinkedHashSet<UserAccessLevel>(Arrays.asList(roles));
		}

		ServiceEntry entry = new ServiceEntry();
		entry.setUserRoles(userRoles);
		entry.setService(service);

		// Any level other than ANON or HOTSPOT goes to the default map; re-registering a
		// method at a level replaces the earlier entry.
		switch (level) {
		case ANON:
			primaryServices.put(method, entry);
			break;
		case HOTSPOT:
			secondaryServices.put(method, entry);
			break;
		default:
			defaultServices.put(method, entry);
			break;
		}
	}

	/**
	 * Unlike getEntry, this throws NullPointerException when no entry exists for the method at
	 * that level.
	 */
	public static Object getService(String method, AccessLevel level) {

		switch (level) {
		case ANON:
			return primaryServices.get(method).service;
		case HOTSPOT:
			return secondaryServices.get(method).service;
		default:
			return defaultServices.get(method).service;
		}
	}

	public static ServiceEntry getEntry(String method, AccessLevel level) {

		switch (level) {
		case ANON:
			return primaryServices.get(method);
		case HOTSPOT:
			return secondaryServices.get(method);
		default:
			return defaultServices.get(method);
		}
	}
}
