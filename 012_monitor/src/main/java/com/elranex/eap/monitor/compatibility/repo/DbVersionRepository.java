/*
 * Spring Data CRUD repository for DbVersion records keyed by a String id; DbCompatibleServcie only
 * ever uses the id "dbversion".
 */
package com.elranex.eap.monitor.compatibility.repo;

import com.elranex.eap.domain.system.DbVersion;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface DbVersionRepository extends CrudRepository<DbVersion, String> {
}
