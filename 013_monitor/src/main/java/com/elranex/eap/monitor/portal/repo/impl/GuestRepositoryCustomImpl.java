/*
 * Implements the custom Guest operations directly on the mongoTemplate inherited from
 * FilterRepository. Counts, reads and general updates run the caller's Query against the Guest
 * collection. Two methods build their own query: one renames the WLAN group on its guests, and one
 * writes back RADIUS accounting state.
 */
package com.elranex.eap.monitor.portal.repo.impl;

import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.domain.portal.Guest;
import com.elranex.eap.domain.portal.bean.RadiusClientInfo;
import com.elranex.eap.monitor.portal.repo.GuestRepositoryCustom;
import com.elranex.eap.repo.filter.FilterRepository;

import java.util.List;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

public class GuestRepositoryCustomImpl extends FilterRepository<Guest> implements GuestRepositoryCustom {


    @Override
    public void updateWlanGroupName(String wlanGroupId, String wlanGroupName) {
        Query query = new Query();
        query.addCriteria(Criteria.where("wlanId").is(wlanGroupId));
        Update update = new Update();
        update.set("wlanName", wlanGroupName);
        // The write runs under the shared lock from LockRegistry, so it cannot overlap other code
        // holding that lock. The other updates in this class take no lock.
        synchronized (LockRegistry.getLock()) {
            mongoTemplate.updateMulti(query, update, Guest.class);
        }
    }

    @Override
    public long countByQuery(Query query) {
        return mongoTemplate.count(query, Guest.class);
    }

    @Override
    public List<Guest> getByQuery(Query query) {
        return mongoTemplate.find(query, Guest.class);
    }

    @Override
    public void update(Query query, Update update) {
        mongoTemplate.updateFirst(query, update, Guest.class);
    }

    @Override
    public void updateMulti(Query query, Update update) {
        mongoTemplate.updateMulti(query, update, Guest.class);
    }

    @Override
    public void updateRadiusAcctInfo(Guest guest) {
        Query query = new Query();
        // Both criteria must hold, so once the stored acctEnable is false the call matches
        // nothing. Example: writing acctEnable false from the guest turns accounting off, and a
        // repeated call then leaves the record unchanged.
        query.addCriteria(Criteria.where("id").is(guest.getId()));
        query.addCriteria(Criteria.where("radiusClientInfo.acctEnable").is(true));
        // getRadiusClientInfo() must be non-null. Only these seven subfields are written; the rest
        // of the stored guest stays as it was.
        RadiusClientInfo clientInfo = guest.getRadiusClientInfo();
        Update update = new Update();
        update.set("radiusClientInfo.acctEnable", clientInfo.getAcctEnable());
        update.set("radiusClientInfo.startTime", clientInfo.getStartTime());
        update.set("radiusClientInfo.interimUpdateLastTime", clientInfo.getInterimUpdateLastTime());
        update.set("radiusClientInfo.usedGuestLastUpTime", clientInfo.getUsedGuestLastUpTime());
        update.set("radiusClientInfo.stopTime", clientInfo.getStopTime());
        update.set("radiusClientInfo.acctPhase", clientInfo.getAcctPhase());
        update.set("radiusClientInfo.retry", clientInfo.getRetry());
        mongoTemplate.updateFirst(query, update, Guest.class);
    }

}
