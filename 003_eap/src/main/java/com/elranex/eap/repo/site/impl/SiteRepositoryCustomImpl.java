/*
 * Supplies the custom Site queries: filtered listing and counting come unchanged from
 * FilterRepository<Site>, where Site is exempt from site scoping, and findAll reads every Site
 * sorted by ascending id.
 */
package com.elranex.eap.repo.site.impl;

import com.elranex.eap.domain.site.Site;
import com.elranex.eap.repo.filter.FilterRepository;
import com.elranex.eap.repo.site.SiteRepositoryCustom;

import java.util.List;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Query;

public class SiteRepositoryCustomImpl extends FilterRepository<Site> implements SiteRepositoryCustom {

	@Override
	public List<Site> findAll() {
		Query query = new Query();
		query.with(new Sort(Sort.Direction.ASC, "id"));
		return this.mongoTemplate.find(query, Site.class);
	}
}
