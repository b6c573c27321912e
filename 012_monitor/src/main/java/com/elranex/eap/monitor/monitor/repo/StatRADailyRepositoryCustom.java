/*
 * Declares a site-scoped daytime range read and a removal of the oldest records that returns what
 * it removed.
 */
package com.elranex.eap.monitor.monitor.repo;

import com.elranex.eap.domain.eap.StatRADaily;

import java.util.List;

public interface StatRADailyRepositoryCustom {
    public List<StatRADaily> get(String site, long fromTime, long toTime);

    public List<StatRADaily> getAndClearOldest(int topN);
}
