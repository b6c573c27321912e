/*
 * Supplies the record query fragment entirely through FilterRepository typed to SettingRecord;
 * Spring Data finds it by its Impl suffix.
 */
package com.elranex.eap.monitor.record.repo.impl;

import com.elranex.eap.domain.record.SettingRecord;
import com.elranex.eap.monitor.record.repo.RecordRepositoryCustom;
import com.elranex.eap.repo.filter.FilterRepository;

public class RecordRepositoryCustomImpl extends FilterRepository<SettingRecord> implements RecordRepositoryCustom {
}
