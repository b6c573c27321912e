/*
 * Declares the hotspot operator service over Operator on top of FilterServiceI. It mixes entity
 * calls such as name checks, adds and deletes with request-level calls that take a ControlType and
 * request JSON.
 */
package com.elranex.eap.monitor.hotspot.service;

import com.elranex.eap.service.FilterServiceI;
import com.elranex.eap.domain.hotspot.Operator;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;

import java.util.List;

import net.sf.json.JSONObject;

public interface OperatorServiceI extends FilterServiceI<Operator> {
    boolean isNameExists(String name);

    OperationResponse addOperator(Operator operator);

    /**
     * Overload that also carries the site names the operator should be granted.
     */
    OperationResponse addOperator(Operator operator, List<String> sites);

    OperationResponse delOperByName(String oper);

    List<Operator> getAll();

    Operator getOperByName(String name);

    void deleteAll();

    OperationResponse getGridOperators(ControlType controlType, JSONObject param);

    OperationResponse saveOperator(ControlType controlType, JSONObject param);

    OperationResponse getOperator(ControlType controlType, JSONObject param);

    OperationResponse deleteOperator(ControlType controlType, JSONObject param);

    OperationResponse getHotspotLoginState(ControlType controlType, JSONObject param);

    /**
     * Login state and login for hotspot operators sit beside the management calls.
     */
    OperationResponse hotspotLogin(ControlType controlType, JSONObject param);

    OperationResponse checkOperatorOverLimit(ControlType controlType, JSONObject param);
}
