/*
 * Declares hand-written queries that rank current clients for the thread's site by descending
 * total traffic.
 */
package com.elranex.eap.monitor.monitor.repo;

import com.elranex.eap.domain.eap.StatCurrentClient;

import java.util.List;

public interface StatCurClientRepositoryCustom {

    public List<StatCurrentClient> getTop(int topN);

    public StatCurrentClient getTop();
}
