/*
 * Hands out per-collection sequence numbers from a counter document keyed by collName. MongoDB
 * increments the counter atomically, so concurrent callers get distinct values.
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

public class MongoSequenceRepositoryCustomImpl implements MongoSequenceRepositoryCustom{

	@Autowired
	protected MongoTemplate mongoTemplate;
	
	@Override
	public Integer getSequenceStartNumber(String collName){
		Update update = new Update();  
        update.inc("sequence",1);
        Query query = new Query(Criteria.where("collName").is(collName));
        // With default options, findAndModify returns the document as it was before the update. A
        // stored 4 comes back as 4 and is saved as 5, so the method returns 5.
        MongoSequence seq = mongoTemplate.findAndModify(query, update, new FindAndModifyOptions().upsert(true), MongoSequence.class);
        // No counter existed for this collection, so the upsert created it at 1.
        if(seq==null){
        	return 1;
        }else{
        	return seq.getSequence()+1;
        }
	}
}
