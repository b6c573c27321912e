/*
 * Spring Data repository for per-key sequence counters with String ids. Numbers are issued by the
 * custom getSequenceStartNumber, not by derived queries.
 */
package com.elranex.eap.monitor.globalsetting.repo;

import com.elranex.eap.domain.globalsetting.MongoSequence;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface MongoSequenceRepository extends CrudRepository<MongoSequence, String>, MongoSequenceRepositoryCustom {

}
