/*
 * Spring Data repository for SettingVersion entities with String ids; findByApMac is derived from
 * its name and gives null when nothing matches.
 */
package com.elranex.eap.monitor.record.repo;

import com.elranex.eap.domain.record.SettingVersion;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;

public interface VersionRepository extends VersionRepositoryCustom, CrudRepository<SettingVersion, String>,
    PagingAndSortingRepository<SettingVersion, String> {
  SettingVersion findByApMac(String apMac);
}
