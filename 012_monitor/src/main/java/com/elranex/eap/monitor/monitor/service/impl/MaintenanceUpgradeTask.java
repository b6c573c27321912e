/*
 * Delayed batch upgrade for one EAP model, run as a Callable. It sleeps for timeoutMillis, then
 * builds a request with method "batchUpgrade" and params upgradeType 1 and eapModel. It passes
 * that body to the service's batchUpgrade, with null for the other three arguments.
 */
package com.elranex.eap.monitor.monitor.service.impl;

import java.util.concurrent.Callable;

import net.sf.json.JSONObject;

class MaintenanceUpgradeTask implements Callable<Void> {
    final ApService service;
    /**
     * Delay before the upgrade request: 10000 ms, that is 10 s.
     */
    private static final long timeoutMillis = 10000;

    private String eapModel;

    MaintenanceUpgradeTask(ApService service, String eapModel) {
        this.service = service;
        this.eapModel = eapModel;
    }

    public Void runMaintenance() throws Exception {
        try {
            ApService.log.debug("Upgrade maintenance task of EAP({}) is started.", eapModel);
            Thread.sleep(timeoutMillis);
            JSONObject requestBody = new JSONObject();
            JSONObject params = new JSONObject();
            params.put("upgradeType", 1);
            params.put("eapModel", eapModel);
            requestBody.put("method", "batchUpgrade");
            requestBody.put("params", params);
            service.batchUpgrade(null, null, null, requestBody);
        } catch (InterruptedException e) {
            ApService.log.debug("Upgrade maintenance task of EAP({}) is cancelled.", eapModel);
            ApService.log.debug(e.toString());
        } catch (Exception e) {
            ApService.log.error(e.toString(), e);
        }
        ApService.log.debug("Upgrade maintenance task of EAP({}) is ended.", eapModel);
        return null;
    }

    @Override
    public Void call() throws Exception {
        return runMaintenance();
    }
}
