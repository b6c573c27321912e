/*
 * Spring Data CRUD repository for CSSetting entities keyed by String ids, with no extra queries.
 */
package com.elranex.eap.user.repo;

import com.elranex.eap.domain.system.CSSetting;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CSSettingRepository extends CrudRepository<CSSetting, String> {
}
