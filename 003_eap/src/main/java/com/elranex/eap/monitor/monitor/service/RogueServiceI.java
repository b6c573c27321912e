/*
 * Declares rogue-AP operations on top of generic filtering: listing, lookup by site MAC or id,
 * trusting and untrusting, and bulk refresh. It also exports the trust list to a stream, imports
 * it from a string with an optional merge, and deletes one rogue or all rogues chosen by trust
 * status.
 */
package com.elranex.eap.monitor.monitor.service;

import com.elranex.eap.domain.eap.RogueAp;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.service.FilterServiceI;

import java.io.OutputStream;
import java.util.List;

public interface RogueServiceI extends FilterServiceI<RogueAp> {

    List<RogueAp> getRougeAps();

    RogueAp getSiteRogueByMac(String mac);

    RogueAp getRogue(String rogueId);

    OperationResult trust(String rogueId);

    OperationResult unTrust(String rogueId);

    boolean refreshRogueAps(List<RogueAp> rogueAps);

    List<RogueAp> getTrustList();

    void exportTrustList(OutputStream outputStream);

    /**
     * The merge flag decides whether imported entries are combined with the existing trust list,
     * as its name states.
     */
    OperationResult importTrustList(String trustListStr, boolean merge);

    OperationResult delete(String rogueId);

    /**
     * The isTrust argument selects which group is deleted, trusted or untrusted.
     */
    OperationResult deleteAll(boolean isTrust);
}
