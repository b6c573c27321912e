package com.elranex.eap.monitor.globalsetting.service;

import com.elranex.eap.domain.globalsetting.AccessSubnetGroup;
import com.elranex.eap.domain.globalsetting.bean.SubnetGroupDetail;
import com.elranex.eap.service.FilterServiceI;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;

import java.util.List;

import net.sf.json.JSONObject;

/**
 * Extends FilterServiceI for AccessSubnetGroup with operations to add one group or many, fetch
 * details by String id, list all groups or the site's groups, fetch a default, and delete one, all
 * or by site. Request-driven methods take a ControlType and a JSONObject.
 */
public interface SubnetGroupService extends FilterServiceI<AccessSubnetGroup>{
    OperationResponse refreshSubnetGroup(SubnetGroupDetail subnetGroupDetail);
    /**
     * Returns a String and takes a doneSendEap flag, whereas addSubnetGroups returns nothing and
     * has no flag.
     */
    String addSubnetGroup(AccessSubnetGroup potentialAccessSubnetGroup,boolean doneSendEap);
    SubnetGroupDetail getSubnetGroupDetail(String id);
    void deleteAllSubnetGroups();
    void addSubnetGroups(List<AccessSubnetGroup> subnetGroups);
    List<AccessSubnetGroup> getSubnetGroups();
    List<AccessSubnetGroup> getSiteSubnets();
    /**
     * Overloaded by the request-driven deleteSubnetGroup below, so deletion is available by String
     * id or by request.
     */
    OperationResponse deleteSubnetGroup(String id);
    AccessSubnetGroup getDefaultSubnetGroup();
    void deleteBySite();
    
    
    
    
    OperationResponse getGridSubnetGroups(ControlType controlType, JSONObject requestJson);
    OperationResponse getSubnetGroupList(ControlType controlType, JSONObject requestJson);
    OperationResponse getSubnetGroupDetail(ControlType controlType, JSONObject requestJson);
    OperationResponse addSubnetGroupDetail(ControlType controlType, JSONObject requestJson);
    OperationResponse modifySubnetGroupDetail(ControlType controlType, JSONObject requestJson);
    OperationResponse deleteSubnetGroup(ControlType controlType, JSONObject requestJson);
}
