package com.elranex.eap.monitor.monitor.repo;

import com.elranex.eap.domain.restore.MiniConfig;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

/**
 * Saved collection snapshots used to roll back a failed restore.
 */
@Repository
public interface MiniConfigRepository extends MongoRepository<MiniConfig, String> {
}
