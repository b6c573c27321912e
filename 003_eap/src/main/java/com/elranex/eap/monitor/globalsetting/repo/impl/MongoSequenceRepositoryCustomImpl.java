/*
 * Hands out increasing numbers per key from a counter document whose collName field holds the key.
 * Each call increments the counter in one atomic findAndModify and creates the document when it is
 * absent, so a new key's sequence starts at 1.
 */
package com.elranex.eap.monitor.globalsetting.repo.impl;

import com.elranex.eap.domain.globalsetting.MongoSequence;
import com.elranex.eap.monitor.globalsetting.repo.MongoSequenceRepositoryCustom;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.FindAndModifyOptions;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

public class MongoSequenceRepositoryCustomImpl implements MongoSequenceRepositoryCustom {

    @Autowired
    protected MongoTemplate mongoTemplate;

    @Override
    public Integer getSequenceStartNumber(String key) {
        Update update = new Update();
        update.inc("sequence", 1);
        Query query = new Query(Criteria.where("collName").is(key));
        // With default options, findAndModify returns the document as it was before the update, so
        // mongoSequence holds the old count, or null if the upsert just created it.
        MongoSequence mongoSequence = mongoTemplate.findAndModify(query, update, new FindAndModifyOptions().upsert(true), MongoSequence.class);
        // No counter existed for this key, so the upsert created it at 1, which is also the first
        // number handed out.
        if (mongoSequence == null) {
            return 1;
        }
        // Old value plus one is the value just stored. For example, a counter at 4 becomes 5, and
        // 5 is returned.
        return mongoSequence.getSequence() + 1;
    }
}
