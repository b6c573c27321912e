/*
 * Maps one document of the privilege collection. The user and site are plain name strings, not
 * references, so nothing here ties them to a user or site record, while the role is a DBRef to a
 * shared Role document.
 */
package com.elranex.eap.domain.site;

import com.elranex.eap.domain.account.Role;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.DBRef;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Gives one user (by name) access to one site (by siteName) with a role.
 */
@Document(collection = "privilege")
public class Privilege {

    @Id
    private String id;
    private String userName;
    private String siteName;
    @DBRef
    private Role role;

    public Privilege() {
    }

    /**
     * Leaves id null, so Spring Data inserts the record as a new document when it is saved.
     */
    public Privilege(String userName, String siteName, Role role) {
        this.userName = userName;
        this.siteName = siteName;
        this.role = role;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    /**
     * Prints all fields by reflection, including the referenced role.
     */
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
