/*
 * Empty implementation of OperatorRepositoryCustom; getByFilters is inherited from
 * FilterRepository typed to Operator.
 */
package com.elranex.eap.monitor.hotspot.repo.impl;

import com.elranex.eap.domain.hotspot.Operator;
import com.elranex.eap.monitor.hotspot.repo.OperatorRepositoryCustom;
import com.elranex.eap.repo.filter.FilterRepository;

public class OperatorRepositoryCustomImpl extends FilterRepository<Operator>
        implements OperatorRepositoryCustom {

}
