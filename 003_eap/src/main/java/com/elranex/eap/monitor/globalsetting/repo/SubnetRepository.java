/*
 * Spring Data repository for access subnet groups, with paging and sorting on top of CRUD. Groups
 * are found by name within a site, listed per site, or picked by the systemDefault flag across all
 * sites.
 */
package com.elranex.eap.monitor.globalsetting.repo;

import com.elranex.eap.domain.globalsetting.AccessSubnetGroup;

import java.util.List;

import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface SubnetRepository extends PagingAndSortingRepository<AccessSubnetGroup, String>,
        SubnetRepositoryCustom {
    AccessSubnetGroup findByGroupNameAndSite(String groupName,String site);
    /**
     * Returns a single result across all sites, so it fails if more than one group has the given
     * flag.
     */
    AccessSubnetGroup findBySystemDefault(boolean systemDefault);

    List<AccessSubnetGroup> findBySite(String site);
}
