/*
 * Spring Data repository giving CRUD access to Stat entities keyed by String ids.
 */
package com.elranex.eap.start.repo;

import com.elranex.eap.domain.system.Stat;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface SystemStatRepo extends CrudRepository<Stat, String> {

}
