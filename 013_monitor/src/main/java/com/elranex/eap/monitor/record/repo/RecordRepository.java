/*
 * Deprecated Spring Data repository for setting records with String ids, combining CRUD, paging,
 * sorting and the custom filter query.
 */
package com.elranex.eap.monitor.record.repo;

import com.elranex.eap.domain.record.SettingRecord;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;

@Deprecated
public interface RecordRepository
        extends RecordRepositoryCustom, CrudRepository<SettingRecord, String>,
        PagingAndSortingRepository<SettingRecord, String> {
}
