package com.elranex.eap.monitor.globalsetting.repo;

import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;

import java.util.List;

/**
 * Hand-written Ssid queries, implemented by SsidRepositoryCustomImpl through FilterRepository.
 */
public interface SsidRepositoryCustom {

    /**
     * andFilters must all hold, while orFilters are alternatives. page and sort may be null.
     */
    List<Ssid> getByFilters(QueryPage page, QuerySort sort, List<QueryFilter> andFilters,
            List<QueryFilter> orFilters);

    /**
     * All SSIDs of every site, sorted by id.
     */
    List<Ssid> findAll();

    /**
     * Only SSIDs of this radio within this one site, sorted by id.
     */
    List<Ssid> findByRadioIdAndSiteAndSortedById(Integer radioId, String site);

    /**
     * SSIDs bound to this portal or to no portal.
     */
    List<Ssid> findByPortalIdWithNull(String portalId);

    /**
     * Sorted distinct names of the current site's SSIDs bound to this portal or to no portal.
     */
    List<String> findSsidNameByPortalIdWithNull(String portalId);
}
