/*
 * Declares two per-site getTop overloads: one takes a limit and returns a list, and the other
 * returns a single record.
 */
package com.elranex.eap.monitor.monitor.repo;

import com.elranex.eap.domain.eap.StatCurrentAp;

import java.util.List;

public interface StatCurApRepositoryCustom {

    List<StatCurrentAp> getTop(final int limit, String site);

    StatCurrentAp getTop(String site);
}
