/*
 * Answers the subnet group requests of the dispatcher. Each (ControlType, JSONObject) handler
 * reads the request's "params" object, checks it, and calls the typed methods of the same class,
 * which go straight to accessService. Results that come back as OperationResult pass through
 * toResponse, so a null result from the access service turns into OPERATION_FAILED. Both list
 * answers strip the subnet and except-subnet lists from every group they return.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.AccessSubnetGroup;
import com.elranex.eap.domain.globalsetting.bean.SubnetGroupDetail;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.monitor.globalsetting.service.AccessControlServiceI;
import com.elranex.eap.monitor.globalsetting.service.SubnetGroupService;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.service.impl.AbstractFilterService;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * SubnetGroupService, as the dispatcher uses it, handed on to the access control service
 * ("accessService"), whose OperationResults are given as OperationResponses.
 */
@Service("subnetGroupServiceAdapter")
public class SubnetGroupServiceAdapter extends AbstractFilterService<AccessSubnetGroup> implements SubnetGroupService {

    private static final Logger logger = LoggerFactory.getLogger(SubnetGroupServiceAdapter.class);

    /**
     * The lists, counts, lookups and writes of the typed methods below are handed to this service.
     * The adapter keeps no state of its own between calls.
     */
    @Autowired
    private AccessControlServiceI accessService;

    @Override
    public List<AccessSubnetGroup> getList(QueryPage queryPage) {
        return accessService.getList(queryPage);
    }

    @Override
    public List<AccessSubnetGroup> getList(QueryPage queryPage, QuerySort sort) {
        return accessService.getList(queryPage, sort);
    }

    @Override
    public List<AccessSubnetGroup> getList(QueryPage queryPage, List<QueryFilter> andFilters,
            List<QueryFilter> orFilters) {
        return accessService.getList(queryPage, andFilters, orFilters);
    }

    @Override
    public List<AccessSubnetGroup> getList(QueryPage queryPage, QuerySort sort, List<QueryFilter> andFilters,
            List<QueryFilter> orFilters) {
        return accessService.getList(queryPage, sort, andFilters, orFilters);
    }

    @Override
    public long count(List<QueryFilter> andFilters, List<QueryFilter> orFilters) {
        return accessService.count(andFilters, orFilters);
    }

    @Override
    public OperationResponse refreshSubnetGroup(SubnetGroupDetail subnetGroupDetail) {
        // A null OperationResult from the access service becomes OPERATION_FAILED rather than a
        // response built from nothing.
        return toResponse(accessService.refreshSubnetGroup(subnetGroupDetail));
    }

    @Override
    public String addSubnetGroup(AccessSubnetGroup subnetGroup, boolean doneSendEap) {
        // Whatever String the access service returns for the new group is passed back unchanged,
        // and doneSendEap is passed on as it came.
        return accessService.addSubnetGroup(subnetGroup, doneSendEap);
    }

    @Override
    public SubnetGroupDetail getSubnetGroupDetail(String id) {
        return accessService.getSubnetGroupDetail(id);
    }

    @Override
    public void deleteAllSubnetGroups() {
        accessService.deleteAllSubnetGroups();
    }

    @Override
    public void addSubnetGroups(List<AccessSubnetGroup> subnetGroups) {
        accessService.addSubnetGroups(subnetGroups);
    }

    @Override
    public List<AccessSubnetGroup> getSubnetGroups() {
        return accessService.getSubnetGroups();
    }

    @Override
    public List<AccessSubnetGroup> getSiteSubnets() {
        return accessService.getSiteSubnets();
    }

    @Override
    public OperationResponse deleteSubnetGroup(String id) {
        // As with refresh, a null result from the access service is answered with
        // OPERATION_FAILED.
        return toResponse(accessService.deleteSubnetGroup(id));
    }

    @Override
    public AccessSubnetGroup getDefaultSubnetGroup() {
        return accessService.getDefaultSubnetGroup();
    }

    @Override
    public void deleteBySite() {
        accessService.deleteBySite();
    }

    /**
     * One page of the subnet groups of the current site, without their subnets.
     */
    @Override
    public OperationResponse getGridSubnetGroups(ControlType controlType, JSONObject requestJson) {
        // A request without a "params" object is refused with INVALID_REQUEST before any query
        // runs.
        JSONObject params = requestJson.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_REQUEST;
        }
        // json-lib's toBean binds the params onto QueryData by property name, so page, sort and
        // filter values come from the JSON keys with those names.
        QueryData queryData = (QueryData) JSONObject.toBean(params, QueryData.class);
        // Only a missing sort name is replaced: it becomes id ascending. A sort name given without
        // an order keeps whatever order the request had.
        if (StringUtil.isEmpty(queryData.getSortName())) {
            queryData.setSortName("id");
            queryData.setSortOrder("asc");
        }
        // count(grid) and getList(grid) are not declared in this class; both take the Grid built
        // from the request as their page, sort and filters.
        Grid<AccessSubnetGroup> grid = new Grid<>(queryData);
        // The total row count is set before the page itself is fetched.
        grid.setTotalRows(count(grid));
        List<AccessSubnetGroup> subnetGroups = getList(grid);
        // The subnets are removed from the same objects that then go into the grid, so the answer
        // carries groups without their subnet lists.
        clearSubnets(subnetGroups);
        grid.setData(subnetGroups);
        return new OperationResponse(ResErrorCode.SUCCESS, grid);
    }

    @Override
    public OperationResponse getSubnetGroupList(ControlType controlType, JSONObject requestJson) {
        // The list from getSiteSubnets is stripped of subnets in place and then wrapped under the
        // key "data".
        List<AccessSubnetGroup> subnetGroups = getSiteSubnets();
        clearSubnets(subnetGroups);
        Map<String, Object> data = new HashMap<>();
        data.put("data", subnetGroups);
        return new OperationResponse(ResErrorCode.SUCCESS, data);
    }

    @Override
    public OperationResponse getSubnetGroupDetail(ControlType controlType, JSONObject requestJson) {
        JSONObject params = requestJson.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_REQUEST;
        }
        // json-lib's optString gives "" for a missing key, and isEmpty refuses that as
        // INVALID_PARAMETER.
        String groupId = params.optString("groupId");
        if (StringUtil.isEmpty(groupId)) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        // The detail is answered with SUCCESS exactly as the access service returns it, even when
        // that is null; no not-found code is produced here.
        return new OperationResponse(ResErrorCode.SUCCESS, getSubnetGroupDetail(groupId));
    }

    @Override
    public OperationResponse addSubnetGroupDetail(ControlType controlType, JSONObject requestJson) {
        // Add and modify run the same code, so nothing here tells them apart; the content of the
        // detail alone decides what the access service does.
        return refreshSubnetGroup(requestJson);
    }

    @Override
    public OperationResponse modifySubnetGroupDetail(ControlType controlType, JSONObject requestJson) {
        return refreshSubnetGroup(requestJson);
    }

    @Override
    public OperationResponse deleteSubnetGroup(ControlType controlType, JSONObject requestJson) {
        JSONObject params = requestJson.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_REQUEST;
        }
        String groupId = params.optString("groupId");
        if (StringUtil.isEmpty(groupId)) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        // Goes through the String overload, so a null result from the access service is again
        // answered with OPERATION_FAILED.
        return deleteSubnetGroup(groupId);
    }

    /**
     * Adds or modifies the group given in "params" (a SubnetGroupDetail; one without groupId is added).
     */
    private OperationResponse refreshSubnetGroup(JSONObject requestJson) {
        JSONObject params = requestJson.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_REQUEST;
        }
        // Unlike the grid request, the params are parsed from their JSON text with JsonUtils
        // rather than json-lib's toBean; a null from JsonUtils is answered with INVALID_PARAMETER.
        SubnetGroupDetail detail = JsonUtils.fromJson(params.toString(), SubnetGroupDetail.class);
        if (detail == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        // Calls the public SubnetGroupDetail overload, which wraps the access service's result
        // through toResponse.
        return refreshSubnetGroup(detail);
    }

    /**
     * Lists show the groups only, so their subnets are left out of the answer.
     */
    private static void clearSubnets(List<AccessSubnetGroup> groups) {
        // A null or empty list is left alone, so callers can pass what the access service returned
        // without checking it first.
        if (!CollectionUtils.isEmpty(groups)) {
            for (AccessSubnetGroup group : groups) {
                // Both lists are set to null on the objects themselves, so any other holder of the
                // same group objects sees them cleared too.
                group.setSubnets(null);
                group.setExceptSubnets(null);
            }
        }
    }

    private static OperationResponse toResponse(OperationResult result) {
        // Null maps to the shared OPERATION_FAILED response; any other result is turned into a
        // response by OperationResponse's constructor.
        return result == null ? CommonResponses.OPERATION_FAILED : new OperationResponse(result);
    }
}
