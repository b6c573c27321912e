/*
 * Spring Data repository for Operator entities keyed by String; findByName is a query derived from
 * its name.
 */
package com.elranex.eap.monitor.hotspot.repo;

import com.elranex.eap.domain.hotspot.Operator;

import org.springframework.data.repository.CrudRepository;

public interface OperatorRepository extends CrudRepository<Operator, String>, OperatorRepositoryCustom {
    Operator findByName(final String name);
}
