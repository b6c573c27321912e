package com.elranex.eap.user.repo.impl;

import com.elranex.eap.domain.account.User;
import com.elranex.eap.repo.filter.FilterRepository;
import com.elranex.eap.user.repo.UserRepositoryCustom;

import org.springframework.stereotype.Repository;

/**
 * Filter-based implementation of the custom user queries.
 */
@Repository
public class UserRepositoryCustomImpl extends FilterRepository<User> implements UserRepositoryCustom {

}
