/*
 * Spring Data CRUD repository for Stat records keyed by a String id.
 */
package com.elranex.eap.monitor.system.repo;

import com.elranex.eap.domain.system.Stat;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface SystemStatRepo extends CrudRepository<Stat, String> {
}
