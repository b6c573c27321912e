/*
 * Spring Data repository for RogueAp keyed by string. Finders select by trust flag and site, or
 * look up one entry by MAC and site, and RogueRepositoryCustom adds the filter queries.
 */
package com.elranex.eap.monitor.monitor.repo;

import com.elranex.eap.domain.eap.RogueAp;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

/**
 * 可疑AP
 */
@Repository
public interface RogueRepository extends CrudRepository<RogueAp, String>, PagingAndSortingRepository<RogueAp, String>, RogueRepositoryCustom {
    List<RogueAp> findByIsTrustedAndSite(boolean isTrusted, String site);

    /**
     * Single result: null when absent, and an exception if several entries share this MAC and
     * site.
     */
    RogueAp findByMacAndSite(String mac, String site);
}
