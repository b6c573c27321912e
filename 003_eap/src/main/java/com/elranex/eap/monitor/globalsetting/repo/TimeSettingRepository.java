package com.elranex.eap.monitor.globalsetting.repo;

import com.elranex.eap.domain.globalsetting.TimeSetting;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

/**
 * Controller time settings, stored in the "setting" collection under their id.
 */
@Repository
public interface TimeSettingRepository extends CrudRepository<TimeSetting, String> {
}
