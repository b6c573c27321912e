/*
 * Spring Data repository for Site documents keyed by a String id. It combines query methods
 * derived from their names with paging, sorting and the custom operations declared in
 * SiteRepositoryCustom.
 */
package com.elranex.eap.repo.site;

import com.elranex.eap.domain.site.Site;

import java.util.List;

import org.springframework.data.repository.PagingAndSortingRepository;

public interface SiteRepository extends SiteRepositoryCustom, PagingAndSortingRepository<Site, String> {

	public Site findBySiteName(String siteName);
	public Site findByName(String name);
	public Site findBySystemDefault(boolean systemDefault);
	/**
	 * delete site by site name.
	 */
	public List<Site> deleteBySiteName(String siteName);
	/**
	 * All sites, as a list.
	 */
	@Override
	public List<Site> findAll();
}
