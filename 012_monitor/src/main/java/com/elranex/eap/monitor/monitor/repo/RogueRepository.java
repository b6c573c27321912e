/*
 * Spring Data repository for rogue APs with String ids. One finder lists them by trust flag and
 * site, and the other returns one rogue AP per MAC and site.
 */
package com.elranex.eap.monitor.monitor.repo;

import com.elranex.eap.domain.eap.RogueAp;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface RogueRepository extends RogueRepositoryCustom, CrudRepository<RogueAp, String>,
        PagingAndSortingRepository<RogueAp, String> {

    List<RogueAp> findByIsTrustedAndSite(boolean isTrusted, String site);

    RogueAp findByMacAndSite(String mac, String site);
}
