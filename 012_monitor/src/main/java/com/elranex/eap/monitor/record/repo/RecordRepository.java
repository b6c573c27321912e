/*
 * Spring Data repository for SettingRecord entities with String ids; CRUD and paging come from the
 * base interfaces, and getByFilters comes from the RecordRepositoryCustom fragment.
 */
package com.elranex.eap.monitor.record.repo;

import com.elranex.eap.domain.record.SettingRecord;
import com.elranex.eap.domain.record.SettingRecord.SettingStatus;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;

public interface RecordRepository extends RecordRepositoryCustom, CrudRepository<SettingRecord, String>, PagingAndSortingRepository<SettingRecord, String> {

  SettingRecord findByApMacAndStatus(String apMac, SettingStatus settingStatus);

  List<SettingRecord> findByApMac(String mac);


}
