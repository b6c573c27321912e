/*
 * Sorts a list in place with Collections.sort and a ReflectiveFieldComparator, which orders
 * elements by what a named getter returns, ascending or descending.
 */
package com.elranex.eap.monitor.mesh.service.impl;

import java.util.Collections;
import java.util.List;

public class MeshListSorter<E>

{

    public MeshListSorter(StatMeshService statmeshservice) {
        service = statmeshservice;
    }

    public void sortByField(List<E> list, String getterName, boolean descending) {
        Collections.sort(list, new ReflectiveFieldComparator(this, getterName, descending));
    }

    final StatMeshService service;
}
