/*
 * Orders MeshRelation objects by hop, highest first, because compare compares the second
 * argument's hop against the first's; for example, hops 3 and 1 put 3 ahead.
 */
package com.elranex.eap.monitor.mesh.service.impl;

import com.elranex.eap.domain.mesh.bean.MeshRelation;

import java.util.Comparator;

class HopComparator implements Comparator {

    final StatMeshService service;

    HopComparator(StatMeshService statmeshservice) {
        service = statmeshservice;
    }

    public int compare(Object obj, Object obj1) {
        MeshRelation meshrd1 = (MeshRelation) obj;
        MeshRelation meshrd2 = (MeshRelation) obj1;
        return meshrd2.getHop().compareTo(meshrd1.getHop());
    }

}
