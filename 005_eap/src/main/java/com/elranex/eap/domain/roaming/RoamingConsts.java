/*
 * Integer neighbor-state codes that the roaming AP classes keep in their regetNeighbor field.
 */
package com.elranex.eap.domain.roaming;

public class RoamingConsts {
    //ap在领域内
    public static final int AP_NEIGHBOR_NORMAL = 0;
    //ap在领域外
    public static final int AP_NEIGHBOR_UNLOCK = 1;
    //待确认ap失联 ap周围无相关ap（状态保持直至该ap周围新增相关ap）
    public static final int AP_NEIGHBOR_LOCKED = 2;
}
