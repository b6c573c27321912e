package com.elranex.eap.monitor.monitor.repo;

import com.elranex.eap.domain.data.eap.ApComponent;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

/**
 * Components reported by each AP, one record per AP MAC.
 */
@Repository
public interface ApComponentRepository extends MongoRepository<ApComponent, String> {

    ApComponent findByMac(String mac);
}
