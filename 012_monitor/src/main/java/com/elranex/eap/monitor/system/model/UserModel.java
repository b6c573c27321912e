package com.elranex.eap.monitor.system.model;

import java.util.List;

/**
 * User view model: the account fields the user pages send and show, its role, and the names of
 * the sites selected for it. The password is only sent in, never filled from a stored user.
 */
public class UserModel {

	private String userId;

	private String userName;

	/**
	 * Holds only what a request put in; the getter returns it exactly as it was set.
	 */
	private String password;

	private String email;

	private String description;

	/**
	 * A String, not a time type, so any formatting is left to whoever fills it.
	 */
	private String createdTime;

	/**
	 * A primitive, so it reads false until set.
	 */
	private boolean sysDefault;

	private String roleId;

	private String roleName;

	/**
	 * Site names, not ids. It stays null until set; the getter hands out the same list that was
	 * set, not a copy.
	 */
	private List<String> selectSiteList;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(String createdTime) {
		this.createdTime = createdTime;
	}

	public boolean isSysDefault() {
		return sysDefault;
	}

	public void setSysDefault(boolean sysDefault) {
		this.sysDefault = sysDefault;
	}

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public List<String> getSelectSiteList() {
		return selectSiteList;
	}

	public void setSelectSiteList(List<String> selectSiteList) {
		this.selectSiteList = selectSiteList;
	}
}
