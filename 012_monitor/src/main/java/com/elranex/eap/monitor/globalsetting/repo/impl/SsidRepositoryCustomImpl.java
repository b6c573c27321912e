/*
 * Queries Ssid documents in MongoDB through the inherited MongoTemplate. Lookups either take the
 * site as an argument or read it from SiteHolder for the current thread. The portal lookups match
 * SSIDs bound to the given portal or to none: one returns full documents, the other only their
 * distinct names in sorted order.
 */
package com.elranex.eap.monitor.globalsetting.repo.impl;

import com.mongodb.DBObject;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.monitor.globalsetting.repo.SsidRepositoryCustom;
import com.elranex.eap.repo.filter.FilterRepository;

import java.util.Collections;
import java.util.List;

import org.springframework.data.domain.Sort.Direction;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public class SsidRepositoryCustomImpl extends FilterRepository<Ssid> implements SsidRepositoryCustom{

	@Override
	public List<Ssid> findAll(){
		Query q = new Query();
		
		q.with(new org.springframework.data.domain.Sort(Direction.ASC,"id"));
		
		return mongoTemplate.find(q, Ssid.class);
	}
	
	@Override
	public List<Ssid> findByRadioIdAndSiteAndSortedById(Integer radioId,  String site){
		Query ssidquery = new Query();
		// The radioId and site criteria are ANDed, and results come back in ascending id order.
		ssidquery.with(new org.springframework.data.domain.Sort(Direction.ASC,"id"));
		ssidquery.addCriteria(Criteria.where("radioId").is(radioId));
		ssidquery.addCriteria(Criteria.where("site").is(site));
		List<Ssid> ssidList = mongoTemplate.find(ssidquery, Ssid.class);
		return ssidList;
	}
	
	
	// 查询ssid时需要查询portalId为null和portalId为当前portalId的所有
	@Override
	public List<Ssid> findByPortalIdWithNull(String portalId) {
		String site = SiteHolder.getThreadSite();
		Query q = new Query();
		// In MongoDB, is(null) also matches documents that have no portalId field. If portalId
		// itself is null, both branches match the same set.
		q.addCriteria(
				new Criteria().andOperator(new Criteria().orOperator(Criteria.where("portalId").is(portalId), Criteria.where("portalId").is(null)),
						Criteria.where("site").is(site)));
		List<Ssid> list = mongoTemplate.find(q, Ssid.class);
		return list;
	}

	// 查询ssid时需要查询portalId为null和portalId为当前portalId的ssid.name
	@Override
	public List<String> findSsidNameByPortalIdWithNull(String portalId) {
		String site = SiteHolder.getThreadSite();
		Criteria c = new Criteria().andOperator(
				new Criteria().orOperator(Criteria.where("portalId").is(portalId), Criteria.where("portalId").is(null)),
				Criteria.where("site").is(site));
		DBObject obj = c.getCriteriaObject();
		@SuppressWarnings("unchecked")
		List<String> ssidNameList = mongoTemplate.getCollection("ssid").distinct("name", obj);
		// Sorts in natural String order, where uppercase letters come first, so "Guest" precedes
		// "guest".
		Collections.sort(ssidNameList);
		return ssidNameList;
	}

}
