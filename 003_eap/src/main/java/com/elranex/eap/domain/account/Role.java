/*
 * Mongo-mapped account role that Spring Data fills through the no-argument constructor and
 * setters. Every field starts null or false, so a freshly built Role has no permissions set and is
 * not built-in until its setters are called.
 */
package com.elranex.eap.domain.account;

import java.util.Date;
import java.util.Set;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A role of the controller's accounts: its name, description, the permissions it grants and
 * whether it is one of the built-in roles.
 */
@Document(collection = "role")
public class Role {

    @Id
    private String id;
    /**
     * The index has no unique flag, so this class alone does not keep role names distinct.
     */
    @Indexed
    private String name;
    private String description;
    /**
     * A Set holds each permission string at most once. It is null, not empty, until it is
     * assigned.
     */
    private Set<String> permissions;
    private Date createdTime;
    // Built-in roles cannot be edited or removed.
    private boolean isDefault;

    public Role() {
    }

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

    public Set<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(Set<String> permissions) {
        this.permissions = permissions;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    /**
     * The accessors name the bean property "default", but Spring Data maps by field, so the flag
     * is stored as isDefault.
     */
    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    @Override
    public String toString() {
        // Output includes the full permissions set and createdTime.
        return ToStringBuilder.reflectionToString(this);
    }
}
