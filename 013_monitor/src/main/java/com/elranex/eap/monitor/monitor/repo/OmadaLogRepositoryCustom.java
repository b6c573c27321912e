package com.elranex.eap.monitor.monitor.repo;

import com.elranex.eap.domain.data.log.OmadaLog;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;

import java.util.Date;
import java.util.List;

/**
 * Controller log queries beyond the derived ones: trimming, clearing by time and the site-scoped
 * page and count (global mode also takes logs without a site).
 */
public interface OmadaLogRepositoryCustom {

    void clearTop(int count, String property);

    void clearByTime(Date endTime);

    long countOmadaLogs(List<QueryFilter> filters, List<QueryFilter> searchFilters, boolean isGlobal);

    List<OmadaLog> getOmadaLogList(QueryPage queryPage, QuerySort sort, List<QueryFilter> filters,
            List<QueryFilter> searchFilters, boolean isGlobal);
}
