/*
 * Empty custom fragment interface declaring no query methods.
 */
package com.elranex.eap.monitor.portal.repo;

public interface StatCurGuestRepositoryCustom {
}
