/*
 * Fragment interface for paged, sorted, filtered SettingVersion queries;
 * VersionRepositoryCustomImpl supplies it by inheriting FilterRepository, and VersionRepository
 * mixes it in.
 */
package com.elranex.eap.monitor.record.repo;

import com.elranex.eap.domain.record.SettingVersion;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;

import java.util.List;

public interface VersionRepositoryCustom {

  List<SettingVersion> getByFilters(QueryPage queryPage, QuerySort querySort, List<QueryFilter> queryFilters,
                                    List<QueryFilter> filters);

}
