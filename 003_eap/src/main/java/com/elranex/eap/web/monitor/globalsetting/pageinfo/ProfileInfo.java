/*
 * A two-field holder of an Integer id and a String name. Both are null until set and are stored
 * exactly as passed in.
 */
package com.elranex.eap.web.monitor.globalsetting.pageinfo;

public class ProfileInfo {

    private Integer id;
    private String name;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
