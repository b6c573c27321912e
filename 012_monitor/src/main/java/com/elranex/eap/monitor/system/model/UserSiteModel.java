/*
 * Builds a user view model that lists the names of the sites the user holds privileges for.
 */
package com.elranex.eap.monitor.system.model;

import com.elranex.eap.domain.account.User;
import com.elranex.eap.domain.site.Privilege;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class UserSiteModel extends UserModel {


	private List<String> selectSiteList;

	/**
	 * Formats the created time as, for example, "2020-01-02 03:04:05".
	 */
	public static UserSiteModel convertFromUser(User user,List<Privilege> privileges) {
		return convertFromUser(user, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"), privileges);
	}

	public static UserSiteModel convertFromUser(User user, SimpleDateFormat sdf, List<Privilege> privileges) {
		// A null user gives a null model rather than an exception.
		if(user == null) return null;
		// A null formatter falls back to the same default pattern as the short overload.
		if(sdf == null) {
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		}
		UserSiteModel userModel = new UserSiteModel();
		userModel.setUserId(user.getId());
		userModel.setUserName(user.getName());
		userModel.setEmail(user.getEmail());
		userModel.setDescription(user.getDescription());
		userModel.setCreatedTime(sdf.format(user.getCreatedTime()));
		userModel.setSysDefault(user.isDefault());
		// The user's role is read without a null check, so a user with no role throws here.
		userModel.setRoleId((user.getRole().getId()));
		userModel.setRoleName(user.getRole().getName());
		List<String> siteNameList = new ArrayList<>();
		// Null privileges give an empty list rather than null. Each privilege adds its site name
		// in order, and duplicates are kept, so privileges for sites A, B and A give [A, B, A].
		if(privileges != null){
			for(Privilege privilege : privileges) {
				siteNameList.add(privilege.getSiteName());
			}
		}
		userModel.setSelectSiteList(siteNameList);
		return userModel;
	}

	@Override
	public List<String> getSelectSiteList() {
		return selectSiteList;
	}

	@Override
	public void setSelectSiteList(List<String> selectSiteList) {
		this.selectSiteList = selectSiteList;
	}

}
