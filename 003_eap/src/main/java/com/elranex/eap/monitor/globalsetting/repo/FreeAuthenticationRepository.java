package com.elranex.eap.monitor.globalsetting.repo;

import com.elranex.eap.domain.globalsetting.FreeAuthenticationPolicy;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

public interface FreeAuthenticationRepository extends CrudRepository<FreeAuthenticationPolicy, String>,
        FreeAuthenticationRepositoryCustom {
    /**
     * Returns null when the site has no policy with this name; names are looked up per site.
     */
    FreeAuthenticationPolicy findByNameAndSite(String name, String site);

    List<FreeAuthenticationPolicy> findBySiteOrderByIdAsc(String site);

    Long countBySite(String site);
}
