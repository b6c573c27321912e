/*
 * Orders MeshRelation objects by hop count, largest first, for RestoreImpl: hops 1, 3 and 2 sort
 * as 3, 2, 1. Elements of any other type fail the cast.
 */
package com.elranex.eap.monitor.backup.impl;

import com.elranex.eap.domain.mesh.bean.MeshRelation;

import java.util.Comparator;

class RestoreImplHopComparator implements Comparator {
    final RestoreImpl restoreImpl;

    RestoreImplHopComparator(RestoreImpl restoreimpl) {
        this.restoreImpl = restoreimpl;
    }

    public int compareHop(MeshRelation p1, MeshRelation p2) {
        return p2.getHop().compareTo(p1.getHop());
    }

    public int compare(Object obj, Object obj1) {
        return compareHop((MeshRelation) obj, (MeshRelation) obj1);
    }
}
