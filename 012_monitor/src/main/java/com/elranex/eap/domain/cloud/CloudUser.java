/*
 * Maps one document of the cloudUser collection onto fields that are read and written only through
 * plain accessors. The role is stored as a reference to a Role document rather than embedded, and
 * accountIdEncrypted is indexed so queries by that value can use the index.
 */
package com.elranex.eap.domain.cloud;

import com.elranex.eap.domain.account.Role;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.DBRef;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * An account of the cloud service bound to this controller: its encrypted account id, account
 * name, role and the site it used last.
 */
@Document(collection = "cloudUser")
public class CloudUser {

    /**
     * Left null on a new object, so Spring Data assigns the id when the document is first
     * inserted.
     */
    @Id
    private String id;
    /**
     * Queries by the encrypted account id use this index.
     */
    @Indexed
    private String accountIdEncrypted;
    private String accountName;
    private String nickname;
    private String name;
    /**
     * Stored as a DBRef, so every user pointing at the same Role document sees any change made to
     * that role.
     */
    @DBRef
    private Role role;
    private int type;
    private String lastSite;
    /**
     * Primitive longs: a document without these fields reads back as 0.
     */
    private long lastUpdate;
    private long bindingTime;
    /**
     * The accessors are isDefault and setDefault, so bean tools see a property named default,
     * while Spring Data's field mapping stores the field under the name isDefault.
     */
    private boolean isDefault;

    public CloudUser() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAccountIdEncrypted() {
        return accountIdEncrypted;
    }

    public void setAccountIdEncrypted(String accountIdEncrypted) {
        this.accountIdEncrypted = accountIdEncrypted;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getLastSite() {
        return lastSite;
    }

    public void setLastSite(String lastSite) {
        this.lastSite = lastSite;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public long getBindingTime() {
        return bindingTime;
    }

    public void setBindingTime(long bindingTime) {
        this.bindingTime = bindingTime;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    @Override
    public String toString() {
        // Prints every field by reflection, including accountIdEncrypted and the whole referenced
        // role.
        return ToStringBuilder.reflectionToString(this);
    }
}
