/*
 * Spring Data paging repository for Site with string ids, adding derived lookups by site name and
 * default flag.
 */
package com.elranex.eap.repo.site;

import com.elranex.eap.domain.site.Site;

import org.springframework.data.repository.PagingAndSortingRepository;

public interface SiteRepository extends PagingAndSortingRepository<Site, String>, SiteRepositoryCustom {
	Site findBySiteName(String siteName);
	Site findBySystemDefault(boolean systemDefault);
}
