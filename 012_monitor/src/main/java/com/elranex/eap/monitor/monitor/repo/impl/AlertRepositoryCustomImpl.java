package com.elranex.eap.monitor.monitor.repo.impl;

import com.elranex.eap.domain.eap.AlertInfo;
import com.elranex.eap.monitor.monitor.repo.AlertRepositoryCustom;
import com.elranex.eap.repo.filter.FilterRepository;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Query;

/**
 * Adds bounded deletion of the oldest alerts to the alert repository.
 */
public class AlertRepositoryCustomImpl extends FilterRepository<AlertInfo> implements AlertRepositoryCustom {
    @Override
    public void clearTop(int limit, String order) {
        // A limit of 0 would set no limit and remove every alert, so it deletes nothing.
        if (limit <= 0) {
            return;
        }
        // Sorting ascending before limiting makes this delete the smallest values of order first,
        // e.g. limit 100 removes the 100 oldest.
        mongoTemplate.findAllAndRemove(new Query().with(new Sort(Sort.Direction.ASC, order)).limit(limit),AlertInfo.class);
    }
}
