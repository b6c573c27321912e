/*
 * Spring Data repository for free-authentication policies with String ids, plus the hand-written
 * queries of FreeAuthenticationRepositoryCustom. Every derived method here is scoped to one site,
 * and the counts come back as Long.
 */
package com.elranex.eap.monitor.globalsetting.repo;

import com.elranex.eap.domain.globalsetting.FreeAuthenticationPolicy;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

public interface FreeAuthenticationRepository extends CrudRepository<FreeAuthenticationPolicy, String>,
        FreeAuthenticationRepositoryCustom {
    /**
     * Returns a single result: null when no policy in the site has the name, and a failure when
     * several do.
     */
    FreeAuthenticationPolicy findByNameAndSite(String name, String site);

    List<FreeAuthenticationPolicy> findBySiteOrderByIdAsc(String site);

    Long countBySite(String site);

    Long countByTypeAndSite(Integer type, String site);

    /**
     * Same-name lookup that skips policies of the given type.
     */
    FreeAuthenticationPolicy findByNameAndSiteAndTypeNot(String name, String site, Integer type);

    List<FreeAuthenticationPolicy> findByTypeAndSite(Integer type, String site);

    /**
     * Same filter as the method above, but this one sorts by ascending id; the method above leaves
     * the order to the store.
     */
    List<FreeAuthenticationPolicy> findByTypeAndSiteOrderByIdAsc(Integer type, String site);
}
