/*
 * Deprecated interface with one custom query for setting records.
 */
package com.elranex.eap.monitor.record.repo;

import com.elranex.eap.domain.record.SettingRecord;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;

import java.util.List;

@Deprecated
public interface RecordRepositoryCustom {
	/**
	 * Applies paging, sorting, exact-match filters and fuzzy-match filters in one query and
	 * returns the matching setting records.
	 */
	List<SettingRecord> getByFilters(QueryPage page, QuerySort sort, List<QueryFilter> exactFilters, List<QueryFilter> fuzzyFilters);
}
