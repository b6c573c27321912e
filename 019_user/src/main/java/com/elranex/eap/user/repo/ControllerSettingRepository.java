/*
 * Spring Data CRUD repository for ControllerInfo entities with String ids; it declares no extra
 * queries.
 */
package com.elranex.eap.user.repo;

import com.elranex.eap.domain.system.ControllerInfo;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ControllerSettingRepository extends CrudRepository<ControllerInfo, String> {
}
