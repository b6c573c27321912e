package com.elranex.eap.monitor.mesh.service;

/**
 * The mesh service bean ("meshService") as the web and start code hold it: mesh parent election
 * and mesh setting delivery of MeshParentService.
 */
public interface MeshService extends MeshParentService {
}
