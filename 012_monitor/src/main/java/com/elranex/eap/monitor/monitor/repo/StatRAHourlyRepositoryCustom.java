/*
 * Declares site-scoped daytime range reads and clears for StatRAHourly records, plus a single
 * top-record lookup.
 */
package com.elranex.eap.monitor.monitor.repo;

import com.elranex.eap.domain.eap.StatRAHourly;

import java.util.List;

public interface StatRAHourlyRepositoryCustom {
    public List<StatRAHourly> get(String site, long fromTime, long toTime);

    public StatRAHourly getTop();

    public void clear(String site, long fromTime, long toTime);
}
