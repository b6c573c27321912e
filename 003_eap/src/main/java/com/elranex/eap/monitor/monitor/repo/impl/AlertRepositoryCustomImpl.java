/*
 * Provides the custom alert repository entirely through the generic filtering queries it inherits
 * from FilterRepository for AlertInfo.
 */
package com.elranex.eap.monitor.monitor.repo.impl;

import com.elranex.eap.domain.eap.AlertInfo;
import com.elranex.eap.monitor.monitor.repo.AlertRepositoryCustom;
import com.elranex.eap.repo.filter.FilterRepository;

public class AlertRepositoryCustomImpl extends FilterRepository<AlertInfo> implements AlertRepositoryCustom {

}
