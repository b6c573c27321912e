/*
 * Handles the access-control subnet groups under global settings, passing each request to
 * AccessControlServiceI. The paged list and the full-list endpoints clear each group's subnets and
 * except-subnets before returning, so they send only group summaries; the full subnet data comes
 * from getSubnetGroupDetail.
 */
package com.elranex.eap.web.monitor.globalsetting;

import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.AccessSubnetGroup;
import com.elranex.eap.domain.globalsetting.bean.SubnetGroupDetail;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.monitor.globalsetting.service.AccessControlServiceI;
import com.elranex.eap.util.common.StringUtil;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Global Settings - Access Control Controller
 *
 */
@Controller
@RequestMapping(value = "globalsetting")
public class AccessControlController {

    @Autowired
    private AccessControlServiceI accessService;

    @RequestMapping(value = "getSubnetGroupDetail", method = RequestMethod.POST)
    @ResponseBody
    public SubnetGroupDetail getSubnetGroupDetail(@RequestParam(value = "groupId") String selectGroup) {
        return accessService.getSubnetGroupDetail(selectGroup);
    }

    @RequestMapping(value = "refreshSubnetGroupDetail", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult refreshSubnetGroup(@RequestBody SubnetGroupDetail subnetGroupDetail) {
        return accessService.refreshSubnetGroup(subnetGroupDetail);
    }

    @RequestMapping(value = "getSubnetGroups", method = RequestMethod.POST)
    @ResponseBody
    public Grid<AccessSubnetGroup> getSubnetGroups(QueryData queryData) {
        Grid<AccessSubnetGroup> grid = new Grid<>(queryData);

        // Sorts by id ascending when the client gives no sort column. The total is counted before
        // the page is fetched, so totalRows covers all matching groups and not just the current
        // page.
        if (StringUtil.isNull(queryData.getSortName())) {
            queryData.setSortName("id");
            queryData.setSortOrder("asc");
        }
        long total = accessService.count(grid);
        grid.setTotalRows(total);

        List<AccessSubnetGroup> groupList = accessService.getList(grid);
        removeSubnetInfoOfGroup(groupList);
        grid.setData(groupList);

        return grid;
    }

    @RequestMapping(value = "getAllSubnetGroups", method = RequestMethod.POST)
    @ResponseBody
    public List<AccessSubnetGroup> getAllSubnetGroups() {
        List<AccessSubnetGroup> subnetGroups = accessService.getSiteSubnets();

        removeSubnetInfoOfGroup(subnetGroups);
        return subnetGroups;
    }

    @RequestMapping(value = "deleteSubnetGroup", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult deleteAccessControlGroup(String groupId) {
        return accessService.deleteSubnetGroup(groupId);
    }

    /**
     * Changes the service's returned objects in place; a null or empty list is left alone.
     */
    private void removeSubnetInfoOfGroup(List<AccessSubnetGroup> groups) {
        if (!CollectionUtils.isEmpty(groups)) {
            for (AccessSubnetGroup group : groups) {
                group.setSubnets(null);
                group.setExceptSubnets(null);
            }
        }
    }
}
