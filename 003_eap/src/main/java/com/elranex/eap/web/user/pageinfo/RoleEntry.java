/*
 * Holds one role for the user pages as five plain strings. Values arrive here already as text, and
 * the bean does no parsing or formatting of its own.
 */
package com.elranex.eap.web.user.pageinfo;

/**
 * A role as the user pages show it: permissions joined into one string, createdTime formatted.
 */
public class RoleEntry {

    private String id;
    private String name;
    private String description;
    private String permission;
    /**
     * Text, not a date, so sorting or comparing by this field orders by the characters of the
     * formatted value, not by time.
     */
    private String createdTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }
}
