/*
 * Single-method contract for a paged, sorted and filtered ProfileTime lookup.
 */
package com.elranex.eap.monitor.globalsetting.repo;

import com.elranex.eap.domain.globalsetting.ProfileTime;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;

import java.util.List;

/**
 * Hand-written ProfileTime queries, implemented by ProfileTimeRepositoryCustomImpl through FilterRepository.
 */
public interface ProfileTimeRepositoryCustom {

    /**
     * Takes a page, a sort and two filter lists, kept apart by their and/or names, and returns the
     * matching entries as a list.
     */
    List<ProfileTime> getByFilters(QueryPage page, QuerySort sort, List<QueryFilter> andFilters,
            List<QueryFilter> orFilters);
}
