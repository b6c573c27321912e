package com.elranex.eap.user.repo.impl;

import com.elranex.eap.domain.account.Role;
import com.elranex.eap.repo.filter.FilterRepository;
import com.elranex.eap.user.repo.RoleRepositoryCustom;

import org.springframework.stereotype.Repository;

/**
 * Filter-based implementation of the custom user role queries.
 */
@Repository
public class RoleRepositoryCustomImpl extends FilterRepository<Role> implements RoleRepositoryCustom {

}
