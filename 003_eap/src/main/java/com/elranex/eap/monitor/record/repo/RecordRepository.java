/*
 * Spring Data repository for setting records keyed by a String id, with query methods derived from
 * their names plus the custom methods of RecordRepositoryCustom.
 */
package com.elranex.eap.monitor.record.repo;

import com.elranex.eap.domain.record.SettingRecord;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;

public interface RecordRepository extends CrudRepository<SettingRecord, String>,
		PagingAndSortingRepository<SettingRecord, String>, RecordRepositoryCustom {

	/**
	 * Returns one record, so at most one record per AP may hold the given status; any status can
	 * be passed despite the parameter name.
	 */
	SettingRecord findByApMacAndStatus(String apMac, SettingRecord.SettingStatus pending);

	List<SettingRecord> findByApMac(String apMac);

}
