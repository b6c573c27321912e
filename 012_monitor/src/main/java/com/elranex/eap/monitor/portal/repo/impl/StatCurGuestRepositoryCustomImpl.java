/*
 * Empty implementation of the empty StatCurGuestRepositoryCustom fragment.
 */
package com.elranex.eap.monitor.portal.repo.impl;

import com.elranex.eap.monitor.portal.repo.StatCurGuestRepositoryCustom;

public class StatCurGuestRepositoryCustomImpl implements StatCurGuestRepositoryCustom {
}
