/*
 * Declares hourly AP statistics queries: a list by AP MAC between two long bounds, and a single
 * top record.
 */
package com.elranex.eap.monitor.monitor.repo;

import com.elranex.eap.domain.eap.StatRAHourly;

import java.util.List;

public interface StatRAHourlyRepositoryCustom {
    List<StatRAHourly> get(String apMac, long startTime, long endTime);
    StatRAHourly getTop();
}
