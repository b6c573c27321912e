/*
 * Orders APs by model version and then by MAC when the versions compare equal, so two APs compare
 * as 0 only when both values match.
 */
package com.elranex.eap.monitor.monitor.service.impl;

import com.elranex.eap.domain.eap.Ap;

import java.util.Comparator;

class ApVersionComparator implements Comparator {
    final ApService service;

    ApVersionComparator(ApService service) {
        this.service = service;
    }

    public int compareAps(Ap ap1, Ap ap2) {
        int result = ap1.getModelModelVersion().compareTo(ap2.getModelModelVersion());
        if (result == 0) {
            return ap1.getMac().compareTo(ap2.getMac());
        }
        return result;
    }

    @Override
    public int compare(Object a, Object b) {
        return compareAps((Ap) a, (Ap) b);
    }
}
