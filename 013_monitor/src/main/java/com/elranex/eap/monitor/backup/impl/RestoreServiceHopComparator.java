/*
 * Comparator that puts MeshRelation entries with a larger hop before those with a smaller hop.
 * compare casts its raw Object arguments, so a list holding other types fails with
 * ClassCastException.
 */
package com.elranex.eap.monitor.backup.impl;

import com.elranex.eap.domain.mesh.bean.MeshRelation;

import java.util.Comparator;

class RestoreServiceHopComparator implements Comparator
{
    final RestoreServiceImpl restoreServiceImpl;
    
    RestoreServiceHopComparator(RestoreServiceImpl restoreServiceImpl)
    {
        this.restoreServiceImpl = restoreServiceImpl;
    }
    
    // orders by hop, highest first
    public int compareHop(MeshRelation obj1, MeshRelation obj2)
    {
        return obj2.getHop().compareTo(obj1.getHop());
    }

    @Override
    public int compare(Object obj1, Object obj2)
    {
        return compareHop((MeshRelation)obj1, (MeshRelation)obj2);
    }
}
