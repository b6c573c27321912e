/*
 * Declares the firmware-model contract over ModelFw records on FilterServiceI. It covers
 * refreshing by a ModelFw or from an Ap, lookup by model string or int category, and bulk and
 * cleanup deletes.
 */
package com.elranex.eap.monitor.monitor.service;

import com.elranex.eap.domain.cloud.ModelFw;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.service.FilterServiceI;

import java.util.List;

public interface ModelFwService extends FilterServiceI<ModelFw> {
    void refreshModelInfo(ModelFw modelFw);

    ModelFw getModelInfo(String model);

    void refreshModelInfoByAp(Ap ap);

    List<ModelFw> getAll();

    List<ModelFw> getByCategory(int category);

    void deleteAll();

    void cleanExpiredFw();

    void cleanOldEAPFwForSpace();
}
