/*
 * Custom repository fragment for local users: getByFilters comes from FilterRepository, and
 * findAll queries MongoDB through the inherited mongoTemplate with an empty Query, which matches
 * every document, sorted by id ascending.
 */
package com.elranex.eap.monitor.hotspot.repo.impl;

import com.elranex.eap.domain.hotspot.LocalUser;
import com.elranex.eap.monitor.hotspot.repo.LocalUserRepositoryCustom;
import com.elranex.eap.repo.filter.FilterRepository;

import java.util.List;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Query;

public class LocalUserRepositoryCustomImpl extends FilterRepository<LocalUser> implements LocalUserRepositoryCustom {

    @Override
    public List<LocalUser> findAll() {
        Query query = new Query();
        query.with(new Sort(Sort.Direction.ASC, "id"));
        return mongoTemplate.find(query, LocalUser.class);
    }
}
