/*
 * Declares alert operations on top of the generic filter service: listing, adding one or many
 * alerts, archiving one or all, deleting by id or all archived, and bulk removal by site or by AP
 * within a site.
 */
package com.elranex.eap.monitor.monitor.service;

import com.elranex.eap.domain.eap.AlertInfo;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.service.FilterServiceI;

import java.util.List;

public interface AlertServiceI extends FilterServiceI<AlertInfo> {

    List<AlertInfo> getAll();

    boolean addAlert(AlertInfo alert);

    boolean addAlerts(List<AlertInfo> alerts);

    OperationResult archive(String id);

    OperationResult archiveAll();

    OperationResult delete(String id);

    OperationResult deleteAllArchived();

    void deleteBySite();

    void deleteByApAndSite(String mac, String site);
}
