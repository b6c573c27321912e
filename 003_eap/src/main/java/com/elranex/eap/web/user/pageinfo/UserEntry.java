/*
 * Carries one console user between the user pages and the code behind them as a mutable bean of
 * strings plus one flag, with no checks in any accessor. The role appears both as roleId and as
 * roleName, and nothing here keeps the two in step, so code that changes one has to set the other
 * itself.
 */
package com.elranex.eap.web.user.pageinfo;

/**
 * A console user as the user pages send and receive it; createdTime is already formatted.
 */
public class UserEntry {

    private String userId;
    private String name;
    private String email;
    private String password;
    private String description;
    private String createdTime;
    /**
     * Primitive, so it reads false unless explicitly set to true.
     */
    private boolean sysDefault;
    /**
     * roleId and roleName are independent fields; setting the id does not look up or change the
     * name.
     */
    private String roleId;
    private String roleName;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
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
}
