package com.elranex.eap.monitor.kickout;

import com.elranex.eap.context.SiteHolder;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public class SiteQueries {
	/**
	 * Both criteria are combined with AND and match exact values.
	 */
	public static Query siteAndWlanQuery(String site, String wlanId) {
		Query query = new Query();
		query.addCriteria(Criteria.where("site").is(site));
		query.addCriteria(Criteria.where("wlanId").is(wlanId));
		return query;
	}

	/**
	 * The site filter uses SiteHolder.getThreadSite(), so the result depends on the current
	 * SiteContext.
	 */
	public static Query siteAndLedQuery(String site, int ledStatus) {
		Query query = new Query();
		query.addCriteria(Criteria.where("site").is(SiteHolder.getThreadSite()));
		query.addCriteria(Criteria.where("ledStatus").is(ledStatus));
		return query;
	}

	/**
	 * As in siteAndLedQuery, the site value comes from SiteHolder.getThreadSite().
	 */
	public static Query siteAndAdoptedQuery(String site, boolean adopted) {
		Query query = new Query();
		query.addCriteria(Criteria.where("site").is(SiteHolder.getThreadSite()));
		query.addCriteria(Criteria.where("adopted").is(adopted));
		return query;
	}

}
