/*
 * Serves role administration under /user: a paged, name-searchable role grid, plus add, edit and
 * batch delete passed to RoleService. The grid turns each Role into a RoleEntry of display
 * strings, formatting the creation time and joining the permission set into one string. Batch
 * delete goes through the names in order and stops at the first failure.
 */
package com.elranex.eap.web.user;

import com.elranex.eap.domain.account.Role;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.user.service.RoleService;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.web.user.pageinfo.RoleEntry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/user")
public class RoleController {

	@Autowired
	private RoleService roleService;

	/**
	 * get all roles for grid
	 * 
	 * @param data
	 * @return
	 */
	@RequestMapping(value = "/roleList", method = RequestMethod.POST)
	@ResponseBody
	public Grid<RoleEntry> getRoleList(QueryData data) {
		// The grid takes its paging and sorting from the posted QueryData; the search key is
		// matched against the name column only.
		Grid<RoleEntry> roleGrid = new Grid<RoleEntry>(data);
		// build search key
		roleGrid.initSearch(data.getSearchKey(), new String[] { "name" });
		// return the number of roles concerned
		long count = roleService.count(null, roleGrid.getSearchFilters());
		// The count uses the grid's search filters, so the total reflects the filtered rows, not
		// all roles.
		roleGrid.setTotalRows(count);

		// return detail roles for grid display
		List<Role> roleList = roleService.getList(roleGrid);

		if (null == roleList || roleList.isEmpty()) {
			// An empty page returns the grid with its total but with no data set.
			return roleGrid;
		}
		// Created per call because SimpleDateFormat is not thread-safe and this controller is
		// shared across requests.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		List<RoleEntry> roleEntryList = new ArrayList<RoleEntry>();

		for (Role role : roleList) {
			RoleEntry entry = new RoleEntry();
			entry.setId(role.getId());
			entry.setName(role.getName());
			entry.setDescription(role.getDescription());
			entry.setCreatedTime(format.format(role.getCreatedTime()));
			entry.setPermission(CollectionUtil.convertSetToString(role.getPermissions()));
			roleEntryList.add(entry);
		}
		roleGrid.setData(roleEntryList);
		return roleGrid;
	}

	/**
	 * add role
	 * 
	 * @param role
	 * @return
	 */
	@RequestMapping(value = "/addRole", method = RequestMethod.POST)
	@ResponseBody
	public OperationResult addRole(@RequestBody Role role) {
		return roleService.addRole(role);
	}

	/**
	 * edit role
	 * 
	 * @param role
	 * @return
	 */
	@RequestMapping(value = "/editRole", method = RequestMethod.POST)
	@ResponseBody
	public OperationResult editRole(@RequestBody Role role) {
		return roleService.updateRole(role);
	}

	/**
	 * delete roles
	 * 
	 * @param roleNames
	 * @return
	 */
	@RequestMapping(value = "/delRole", method = RequestMethod.POST)
	@ResponseBody
	public OperationResult delRole(@RequestBody List<String> roleNames) {
		OperationResult result;
		// Earlier deletions are not undone here when a later one fails; e.g. [a, b, c] with b
		// failing deletes a, returns b's result and never tries c.
		for (String roleName : roleNames) {
			result = roleService.delRoleByName(roleName);
			if (!result.isSuccess()) {
				return result;
			}
		}
		return new OperationResult(true, "Batch delete role successfully.");
	}
}
