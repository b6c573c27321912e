/*
 * Spring Data CRUD repository for BandSteering documents with String ids, plus one derived lookup
 * matching both key and site.
 */
package com.elranex.eap.monitor.globalsetting.repo.impl;

import com.elranex.eap.domain.globalsetting.BandSteering;

import org.springframework.data.repository.CrudRepository;

public interface BandSteeringRepository extends CrudRepository<BandSteering, String> {
	BandSteering findByKeyAndSite(String key, String site);
}
