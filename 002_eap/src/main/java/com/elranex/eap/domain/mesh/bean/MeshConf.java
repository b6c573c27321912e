/*
 * Holds one AP's mesh links: the MAC of its parent AP and the MACs of its children.
 */
package com.elranex.eap.domain.mesh.bean;

import java.util.HashSet;
import java.util.Set;

public class MeshConf {

    private Set<String> childApMacs;

    private String parentApMac = null;

    public Set<String> getChildApMacs() {
        return childApMacs;
    }

    public String getParentApMac() {
        return parentApMac;
    }

    public void setChildApMacs(Set<String> childApMacs) {
        this.childApMacs = childApMacs;
    }

    public void setParentApMac(String parentApMac) {
        this.parentApMac = parentApMac;
    }

    /**
     * Starts with an empty child set so callers can add to it at once; parentApMac stays null
     * until set.
     */
    public MeshConf() {
        this.childApMacs = new HashSet<String>();
    }
}
