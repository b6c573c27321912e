/*
 * Declares the client history contract over ClientHistory records on FilterServiceI. It covers
 * single and list inserts, lookups by id, by MAC and site, or after a start time, bulk deletes,
 * and one ControlType/JSONObject handler that answers with an OperationResponse.
 */
package com.elranex.eap.monitor.monitor.service;

import com.elranex.eap.domain.eap.ClientHistory;
import com.elranex.eap.service.FilterServiceI;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;

import java.util.List;

import net.sf.json.JSONObject;

public interface ClientHistoryService extends FilterServiceI<ClientHistory> {
    List<ClientHistory> getAll();

    void addHistory(ClientHistory clientHistory);

    void addHistories(List<ClientHistory> clientHistories);

    void deleteBySite();

    ClientHistory getLatestHistory(String mac, String site);

    ClientHistory getClientHistoryById(String id);

    OperationResponse getClientHistory(ControlType controlType, JSONObject request);

    List<ClientHistory> getClientHistoryAfterTime(long startTime);

    void deleteAll();
}
