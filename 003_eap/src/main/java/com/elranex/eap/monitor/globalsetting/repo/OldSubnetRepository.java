package com.elranex.eap.monitor.globalsetting.repo;

import com.elranex.eap.domain.globalsetting.AccessSubnet;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

/**
 * Subnets of the access control format before subnet groups; read only to convert them.
 */
@Repository
public interface OldSubnetRepository extends CrudRepository<AccessSubnet, String> {
    /**
     * The old subnets whose deny flag equals the argument; call it with true and with false to
     * read both sets.
     */
    List<AccessSubnet> findByDeny(boolean deny);
}
