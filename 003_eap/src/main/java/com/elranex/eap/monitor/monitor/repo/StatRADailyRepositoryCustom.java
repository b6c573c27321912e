/*
 * Declares one query for daily AP statistics by AP MAC between two long bounds.
 */
package com.elranex.eap.monitor.monitor.repo;

import com.elranex.eap.domain.eap.StatRADaily;

import java.util.List;

public interface StatRADailyRepositoryCustom {
    List<StatRADaily> get(String apMac, long startTime, long endTime);
}
