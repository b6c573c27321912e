package com.elranex.eap.user.repo;

import com.elranex.eap.domain.account.User;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

/**
 * Repository of users, with custom filtered queries.
 */
@Repository
public interface UserRepository extends UserRepositoryCustom, CrudRepository<User, String>,
        PagingAndSortingRepository<User, String> {

    /* operations defined according to custom method naming */

    User findByName(String name);

    /**
     * Returns a single user, so an email shared by two users makes the query fail.
     */
    User findByEmail(String email);

    /**
     * Matches users by the name of their role.
     */
    List<User> findByRoleName(String roleName);

    /**
     * Matches users by the site they last used.
     */
    List<User> findByLastSite(String lastSite);
}
