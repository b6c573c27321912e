package com.elranex.eap.domain.account;

import com.elranex.eap.util.AesUtil;

import java.util.Date;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.DBRef;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * An account of the controller: name, password, email, its role and the site it used last.
 */
@Document(collection = "user")
public class User {

    @Id
    private String id;
    /**
     * Unique index, so once it exists the store rejects a second user with the same name.
     */
    @Indexed(unique = true)
    private String name;
    private String password;
    /**
     * Saved as a reference to the role's own document, not embedded; the Role needs an id, so it
     * must be saved before this user.
     */
    @DBRef
    private Role role;
    // The role's name, kept with the user so users can be found by role name.
    private String roleName;
    private String lastSite;
    private String description;
    private Date createdTime;
    // Code sent by email to reset the password, and when it stops being valid.
    private String verifyCode;
    private Date verifyOutDate;
    // Stored encrypted (hex); the getter and setter convert.
    private String email;
    // The default account cannot be removed.
    private boolean isDefault;

    public User() {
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

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Role getRole() {
        return role;
    }

    /**
     * Leaves roleName as it was; set both to keep them matching.
     */
    public void setRole(Role role) {
        this.role = role;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getLastSite() {
        return lastSite;
    }

    public void setLastSite(String lastSite) {
        this.lastSite = lastSite;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    public String getVerifyCode() {
        return verifyCode;
    }

    public void setVerifyCode(String verifyCode) {
        this.verifyCode = verifyCode;
    }

    public Date getVerifyOutDate() {
        return verifyOutDate;
    }

    public void setVerifyOutDate(Date verifyOutDate) {
        this.verifyOutDate = verifyOutDate;
    }

    public String getEmail() {
        // Decrypts on every read; compEmail gives the stored hex form.
        return AesUtil.decryptFromHex(email);
    }

    public void setEmail(String email) {
        // Encrypts on every call, so passing a value that is already encrypted encrypts it again.
        this.email = AesUtil.encryptToHex(email);
    }

    /**
     * The email as it is stored (encrypted), without decrypting.
     */
    public String compEmail() {
        return email;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    @Override
    public String toString() {
        // Reads fields directly, so the email appears in its stored, encrypted form.
        return ToStringBuilder.reflectionToString(this);
    }
}
