/*
 * Spring Data repository for hotspot Operator records keyed by a String id, with a derived lookup
 * by name.
 */
package com.elranex.eap.monitor.hotspot.repo;

import com.elranex.eap.domain.hotspot.Operator;

import org.springframework.data.repository.CrudRepository;

public interface OperatorRepository extends OperatorRepositoryCustom, CrudRepository<Operator, String> {

    Operator findByName(String name);

}
