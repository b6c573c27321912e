package com.elranex.eap.monitor.mesh.service;

/**
 * The mesh service bean as the global settings hold it, to send the mesh setting to the APs; the
 * same service as MeshParentService.
 */
public interface IMeshService extends MeshParentService {
}
