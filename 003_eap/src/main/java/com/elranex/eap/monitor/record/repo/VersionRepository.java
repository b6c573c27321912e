/*
 * Spring Data repository for per-AP setting versions keyed by a String id, extended with
 * VersionRepositoryCustom.
 */
package com.elranex.eap.monitor.record.repo;

import com.elranex.eap.domain.record.SettingVersion;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;

public interface VersionRepository extends CrudRepository<SettingVersion, String>,
		PagingAndSortingRepository<SettingVersion, String>, VersionRepositoryCustom {

	/**
	 * Returns one entity, so each AP MAC maps to at most one version.
	 */
	SettingVersion findByApMac(String apMac);
}
