package com.elranex.eap.monitor.cloud.device.repo;

import com.elranex.eap.domain.system.CloudDeviceInfo;

import org.springframework.data.repository.CrudRepository;

/**
 * Repository of the single record of this controller's cloud device information.
 */
public interface CloudDeviceInfoRepository extends CrudRepository<CloudDeviceInfo, String> {
}
