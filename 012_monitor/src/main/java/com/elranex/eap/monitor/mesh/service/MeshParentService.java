/*
 * Contract for electing a mesh AP's parent, pushing a MeshSetting to devices, and handling an AP
 * whose uplink moves from mesh to wired.
 */
package com.elranex.eap.monitor.mesh.service;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.mesh.document.MeshSetting;

public interface MeshParentService {

    String autoElectParentAp(Ap ap, String parentApMac);

    OperationResult sendMeshSetting(MeshSetting meshSetting, String type, int operation);

    OperationResult mesh2WiredHandler(Ap ap, String oldParentApMac);
}
