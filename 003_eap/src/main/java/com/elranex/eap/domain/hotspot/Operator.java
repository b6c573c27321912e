package com.elranex.eap.domain.hotspot;

import com.elranex.eap.domain.account.Role;
import com.elranex.eap.util.AesUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.DBRef;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Stored in the "operator" collection. The password is held only in the form AesUtil.encryptToHex
 * produces: the setter encrypts, the getter decrypts, and getPlainPassword returns the stored form.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Document(collection = "operator")
public class Operator {
    private String roleName;
    /**
     * Stored as a reference. The Role must be saved in its own collection first, because saving an
     * operator does not cascade.
     */
    @DBRef
    private Role role;
    private String lastSite;
    private String name;
    @Id
    private String id;
    private String note;
    private long createdTime;

    /**
     * Spring Data maps this field directly, not through the accessors, so the database holds the
     * encrypted hex text. Jackson goes through setPassword, so a password in a request body is
     * encrypted on the way in.
     */
    private String password;

    public String getPassword() {
        return AesUtil.decryptFromHex(password);
    }

    /**
     * Each call encrypts its argument. Passing getPlainPassword of a record that is already
     * encrypted encrypts it a second time.
     */
    public void setPassword(String password) {
        this.password = AesUtil.encryptToHex(password);
    }

    /**
     * Returns the password as it is stored; setPassword(getPlainPassword()) stores a value kept
     * in plain text by an older version in its encrypted form.
     */
    @JsonIgnore
    public String getPlainPassword() {
        return password;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    public String getLastSite() {
        return lastSite;
    }

    public void setLastSite(String lastSite) {
        this.lastSite = lastSite;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }
}
