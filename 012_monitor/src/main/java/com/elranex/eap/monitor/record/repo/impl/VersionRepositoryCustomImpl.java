/*
 * Supplies getByFilters for SettingVersion by inheriting FilterRepository; the Impl suffix lets
 * Spring Data attach it to VersionRepository.
 */
package com.elranex.eap.monitor.record.repo.impl;

import com.elranex.eap.domain.record.SettingVersion;
import com.elranex.eap.monitor.record.repo.VersionRepositoryCustom;
import com.elranex.eap.repo.filter.FilterRepository;

public class VersionRepositoryCustomImpl extends FilterRepository<SettingVersion> implements VersionRepositoryCustom {
}
