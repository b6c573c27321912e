/*
 * Holds a username and password that pass through AesUtil.encrypt on every set and AesUtil.decrypt
 * on every get, so the fields keep only what encrypt returned. The plain-named getters expose that
 * stored form and are hidden from Jackson, and toString reflects over the raw fields.
 */
package com.elranex.eap.domain.eap.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.elranex.eap.util.AesUtil;

import org.apache.commons.lang.builder.ToStringBuilder;

public class AdoptInfo {
    private String username;
    private String password;

    /**
     * Under Jackson's getter-based mapping, JSON output gets this decrypted value, and JSON input
     * goes through the encrypting setter.
     */
    public String getUsername() {
        return AesUtil.decrypt(username);
    }

    public void setUsername(String username) {
        this.username = AesUtil.encrypt(username);
    }

    public String getPassword() {
        return AesUtil.decrypt(password);
    }

    public void setPassword(String password) {
        this.password = AesUtil.encrypt(password);
    }

    public AdoptInfo() { }

    /**
     * Routes both values through the setters, so constructed objects store the same form as set
     * ones.
     */
    public AdoptInfo(String username, String password) {
        setUsername(username);
        setPassword(password);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    /**
     * Return the username as it is stored.
     * 
     * @return stored username
     */
    @JsonIgnore
    public String getPlainUserName() {
        return this.username;
    }
    
    /**
     * Return the password as it is stored.
     * 
     * @return stored password
     */
    @JsonIgnore
    public String getPlainPassword() {
        return this.password;
    }
}
