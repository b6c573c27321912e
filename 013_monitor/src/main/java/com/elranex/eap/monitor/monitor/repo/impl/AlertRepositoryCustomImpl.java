package com.elranex.eap.monitor.monitor.repo.impl;

import com.elranex.eap.domain.eap.AlertInfo;
import com.elranex.eap.monitor.monitor.repo.AlertRepositoryCustom;
import com.elranex.eap.repo.filter.FilterRepository;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Query;

import static org.springframework.data.domain.Sort.Direction.ASC;

/**
 * Trims the alert collection by deleting the documents that sort lowest on a chosen property.
 */
public class AlertRepositoryCustomImpl extends FilterRepository<AlertInfo>
        implements AlertRepositoryCustom {

    @Override
    public void clearTop(int count, String property) {
        if (count <= 0) {
            return;
        }
        Query query = new Query()
                .with(new Sort(ASC, property))
                .limit(count);
        // Deletes the count documents with the smallest property values. A count of 0 would set no
        // limit in MongoDB and remove every alert, so such a count deletes nothing.
        mongoTemplate.findAllAndRemove(query, AlertInfo.class);
    }
}
