/*
 * Orders MeshRelation objects for RestoreServiceImpl by hop count in descending order, so hops 2,
 * 4 and 1 sort as 4, 2, 1; elements of any other type fail the cast.
 */
package com.elranex.eap.monitor.backup.impl;

import com.elranex.eap.domain.mesh.bean.MeshRelation;

import java.util.Comparator;

class RestoreServiceHopComparator implements Comparator {
    final RestoreServiceImpl restoreServiceImpl;

    RestoreServiceHopComparator(RestoreServiceImpl restoreserviceimpl) {
        this.restoreServiceImpl = restoreserviceimpl;
    }

    public int compareHop(MeshRelation p1, MeshRelation p2) {
        return p2.getHop().compareTo(p1.getHop());
    }

    public int compare(Object obj, Object obj1) {
        return compareHop((MeshRelation) obj, (MeshRelation) obj1);
    }
}
