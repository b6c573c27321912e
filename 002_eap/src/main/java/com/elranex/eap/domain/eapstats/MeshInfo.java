/*
 * Groups an AP's mesh status with its lists of isolated and child APs and its candidate parents,
 * all bound by Jackson. The nested types come from the mesh pojo package and are filled the same
 * way.
 */
package com.elranex.eap.domain.eapstats;

import java.util.List;

import com.elranex.eap.domain.mesh.pojo.CandidateParents;
import com.elranex.eap.domain.mesh.pojo.ChildAP;
import com.elranex.eap.domain.mesh.pojo.IsolatedAP;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The mesh part of an AP's inform report: its state and the APs around it.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class MeshInfo {
    /**
     * An int, so a missing status reads as 0 and is always written.
     */
    private int status;
    /**
     * Null, not empty, when the report omits the key, so check it before iterating. The childAPs
     * list behaves the same way.
     */
    private List<IsolatedAP> isolatedAPs;
    private List<ChildAP> childAPs;
    private CandidateParents candidateParents;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public List<IsolatedAP> getIsolatedAPs() {
        return isolatedAPs;
    }

    public void setIsolatedAPs(List<IsolatedAP> isolatedAPs) {
        this.isolatedAPs = isolatedAPs;
    }

    public List<ChildAP> getChildAPs() {
        return childAPs;
    }

    public void setChildAPs(List<ChildAP> childAPs) {
        this.childAPs = childAPs;
    }

    public CandidateParents getCandidateParents() {
        return candidateParents;
    }

    public void setCandidateParents(CandidateParents candidateParents) {
        this.candidateParents = candidateParents;
    }
}
