package com.elranex.eap.user.repo;

import com.elranex.eap.domain.account.Role;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

/**
 * Repository of user roles, with custom filtered queries.
 */
@Repository
public interface RoleRepository extends RoleRepositoryCustom, CrudRepository<Role, String>,
        PagingAndSortingRepository<Role, String> {
    // operations defined according to custom method naming
    Role findByName(String name);

}
