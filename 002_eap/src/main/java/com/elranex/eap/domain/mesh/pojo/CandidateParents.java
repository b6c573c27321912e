/*
 * Binds a status code and a list of Parent entries to JSON. A missing status reads as 0 and a
 * missing list stays null, so callers must check the list before iterating.
 */
package com.elranex.eap.domain.mesh.pojo;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CandidateParents {
    private int status;
    private List<Parent> parentList;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public List<Parent> getParentList() {
        return parentList;
    }

    public void setParentList(List<Parent> parentList) {
        this.parentList = parentList;
    }
}
