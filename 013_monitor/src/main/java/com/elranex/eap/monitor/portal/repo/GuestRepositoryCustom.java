/*
 * Hand-written Guest reads and updates built on MongoDB Query and Update objects, implemented by
 * GuestRepositoryCustomImpl. They sit beside filter-based listing and counting.
 */
package com.elranex.eap.monitor.portal.repo;

import com.elranex.eap.domain.portal.Guest;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;

import java.util.List;

import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

public interface GuestRepositoryCustom {

	List<Guest> getByFilters(QueryPage queryPage, QuerySort querySort, List<QueryFilter> queryFilters, List<QueryFilter> searchFilters);
    long countByFilters(List<QueryFilter> queryFilters, List<QueryFilter> searchFilters);
    void updateWlanGroupName(String wlanId, String wlanGroupName);
    long countByQuery(Query query);
    List<Guest> getByQuery(Query query);
    /**
     * update changes only the first matching guest, while updateMulti changes every match.
     */
    void update(Query query, Update update);
    void updateMulti(Query query, Update update);
    /**
     * Copies the guest's RADIUS accounting fields onto its stored record, and only while
     * accounting is still enabled there.
     */
    void updateRadiusAcctInfo(Guest guest);
}
