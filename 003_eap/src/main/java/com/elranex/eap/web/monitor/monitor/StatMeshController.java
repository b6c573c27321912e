/*
 * Registers a Spring MVC controller under the /mesh path and has Spring inject the mesh, AP and
 * stat services into fields. As shown, it declares those fields and a logger only.
 */
package com.elranex.eap.web.monitor.monitor;

import com.elranex.eap.monitor.mesh.service.MeshService;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.monitor.service.StatServiceI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * mesh controller class.
 * 
 */
@Controller
@RequestMapping(value = "/mesh")
public class StatMeshController {
	/**
	 * Named after the runtime class rather than a fixed class literal.
	 */
	private Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	private MeshService meshService;
	@Autowired
	private ApServiceI apService;

	@Autowired
	private StatServiceI statService;

}
