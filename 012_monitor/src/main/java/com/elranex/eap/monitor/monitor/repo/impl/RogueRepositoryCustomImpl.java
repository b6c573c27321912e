/*
 * Prunes rogue access point records, deleting only those not marked trusted, in ascending order of
 * a caller-chosen key.
 */
package com.elranex.eap.monitor.monitor.repo.impl;

import com.elranex.eap.domain.eap.RogueAp;
import com.elranex.eap.monitor.monitor.repo.RogueRepositoryCustom;
import com.elranex.eap.repo.filter.FilterRepository;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class RogueRepositoryCustomImpl extends FilterRepository<RogueAp> implements RogueRepositoryCustom {
    /**
     * Trusted records are never removed, whatever their key value. For example, number 10 removes
     * the 10 lowest-key entries whose isTrusted is false. Number 0 sets no limit, so every
     * untrusted record is removed.
     */
    @Override
    public void clearUntrustedTop(int number, String key) {
        mongoTemplate.findAllAndRemove(new Query().addCriteria(Criteria.where("isTrusted").is(false)).with(new Sort(Sort.Direction.ASC, key)).limit(number), RogueAp.class);
    }
}
