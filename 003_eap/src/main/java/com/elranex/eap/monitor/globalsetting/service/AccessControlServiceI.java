package com.elranex.eap.monitor.globalsetting.service;

import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.AccessSubnetGroup;
import com.elranex.eap.domain.globalsetting.bean.SubnetGroupDetail;
import com.elranex.eap.service.FilterServiceI;

import java.util.List;

/**
 * The interface manager subnet group service
 * Class Name: AccessControlServiceI
 *
 */
public interface AccessControlServiceI extends FilterServiceI<AccessSubnetGroup> {

    /**
     * Edit the subnet group.
     * @param ssidGroupDetail the subnet group to edit
     * @return an empty data object if success
     */
    OperationResult refreshSubnetGroup(SubnetGroupDetail ssidGroupDetail);


    /**
     * Add a subnet group. the name is not duplicated
     * @param ssidGroup the subnet group to add
     * @param refresh is or not a refresh event
     * @return the snapshot key if success
     */
    String addSubnetGroup(AccessSubnetGroup ssidGroup, boolean refresh);


    /**
     * Gets subnet group detail.
     *
     * @param ssidGroupId the subnet group id
     * @return the subnet group if exists
     */
    SubnetGroupDetail getSubnetGroupDetail(String ssidGroupId);

    /**
     * Del the all subnet group of current site except default group. it is refreshed immediately.
     */
    void deleteAllSubnetGroups();

    /**
     * Add subnet groups.
     *
     * @param ssidGroupList the subnet group list
     */
    void addSubnetGroups(List<AccessSubnetGroup> ssidGroupList);

    /**
     * Get subnet groups list.
     *
     * @return all the subnet groups of current site, the id of accessSubnets in the subnet group should be reset to null.
     */
    List<AccessSubnetGroup> getSubnetGroups();


    /**
     * Gets site subnets.
     * @return all subnet list
     */
    List<AccessSubnetGroup> getSiteSubnets();

    /**
     * Del the special subnet group of current site and it is refreshed immediately.
     * @param subnetGroupId the subnet group unique id to whitch the network objects to delete.
     * @return an empty data object
     */
    OperationResult deleteSubnetGroup(String subnetGroupId);


    /**
     * Get the default subnet configuration of current site.
     *
     * @return the default subnet group detail created by controller and delay refresh by controller.
     */
    AccessSubnetGroup getDefaultSubnetGroup();

    /**
     * Delete all access control subnet groups and access control subnets by site id,
     * the default subnet group will also be deleted
     */
    void deleteBySite();

}
