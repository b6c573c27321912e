/*
 * Spring-managed MongoDB repository for Demo entities; every operation comes from
 * AbstractRepository.
 */
package com.elranex.eap.web.demo.repo;

import com.elranex.eap.web.common.mongo.AbstractRepository;
import com.elranex.eap.web.demo.domain.Demo;

import org.springframework.stereotype.Repository;

@Repository
public class DemoDao extends AbstractRepository<Demo> {

}
