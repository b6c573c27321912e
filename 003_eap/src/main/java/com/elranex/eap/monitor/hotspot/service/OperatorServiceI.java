/*
 * Service contract for hotspot operators that HotspotRealm relies on: getOperByName supplies both
 * the stored password at login and the role for authorization. It also covers name checks, adding
 * with or without a client list, deletion and listing.
 */
package com.elranex.eap.monitor.hotspot.service;

import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.hotspot.Operator;
import com.elranex.eap.service.FilterServiceI;

import java.util.List;

public interface OperatorServiceI extends FilterServiceI<Operator> {
    boolean isNameExists(final String name);
    OperationResult addOperator(final Operator operator, final List<String> clientList);
    OperationResult addOperator(final Operator operator);
    OperationResult delOperByName(final String name);
    List<Operator> getAll();
    Operator getOperByName(String name);
    void deleteAll();
}
