/*
 * Mutable data holder for a device record: nineteen private fields, each with a getter and setter
 * that read or write it directly, and only the default constructor. Every field is a wrapper type,
 * so each value starts as null and a getter can return null. Unboxing an unset value, as in int n
 * = getSort(), throws NullPointerException.
 */
package com.elranex.eap.model;

import org.apache.commons.lang.builder.ToStringBuilder;

public class DeviceInfo {
    private String name ;
    private String description ;
    private String remark ;
    private String code ;
    /**
     * sort, level, priority and status have no range checks; any value, negatives included, is
     * stored as given.
     */
    private Integer sort ;
    private Integer level ;
    private Integer priority ;
    private Double weight ;
    /**
     * No rule ties the five time fields together here, so createTime, updateTime, deleteTime,
     * expireTime and lastTime are stored as given.
     */
    private Long createTime ;
    private Long updateTime ;
    private Long deleteTime ;
    private Long expireTime ;
    private Long lastTime ;
    private Boolean enabled ;
    private Integer status ;
    private Long size ;
    private String path ;
    private String url ;
    private String token;

    /**
     * Builds the text by reflection over every declared field in the commons-lang default style.
     * New fields appear without changes here, and the token value appears along with the rest.
     */
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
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

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Integer getSort() {
        return sort;
    }

    public void setSort(Integer sort) {
        this.sort = sort;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public Double getWeight() {
        return weight;
    }

    public void setWeight(Double weight) {
        this.weight = weight;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public Long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Long updateTime) {
        this.updateTime = updateTime;
    }

    public Long getDeleteTime() {
        return deleteTime;
    }

    public void setDeleteTime(Long deleteTime) {
        this.deleteTime = deleteTime;
    }

    public Long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(Long expireTime) {
        this.expireTime = expireTime;
    }

    public Long getLastTime() {
        return lastTime;
    }

    public void setLastTime(Long lastTime) {
        this.lastTime = lastTime;
    }

    /**
     * Returns Boolean, so callers must treat null apart from false, for example
     * Boolean.TRUE.equals(getEnabled()).
     */
    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
