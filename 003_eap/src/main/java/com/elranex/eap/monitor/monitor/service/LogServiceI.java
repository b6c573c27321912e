/*
 * Declares log operations on top of generic LogInfo filtering: listing, adding one or many logs,
 * replacing the logs of one MAC, and deleting by id, entirely, before a given date, or by MAC.
 */
package com.elranex.eap.monitor.monitor.service;

import com.elranex.eap.domain.eap.LogInfo;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.service.FilterServiceI;

import java.util.Date;
import java.util.List;

public interface LogServiceI extends FilterServiceI<LogInfo> {

    List<LogInfo> getLogs();

    boolean addLog(LogInfo logInfo);

    boolean addLogs(List<LogInfo> logInfos);

    boolean refreshLogs(String mac, List<LogInfo> logs);

    OperationResult deleteLog(String id);

    OperationResult clearLogs();

    /**
     * This overload restricts clearing to logs before the given Date; the no-argument form takes
     * no such bound.
     */
    OperationResult clearLogs(Date before);

    boolean deleteLogs(String mac);
}
