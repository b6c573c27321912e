/*
 * Registers a controller under /globalsetting that holds a logger and an injected
 * PortalSettingService but declares no handler methods, so the class itself maps no endpoints.
 */
package com.elranex.eap.web.monitor.globalsetting;

import com.elranex.eap.monitor.globalsetting.service.impl.PortalSettingService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/globalsetting")
public class MeshSettingController {

	private Logger logger = LoggerFactory.getLogger(MeshSettingController.class);

	@Autowired
	private PortalSettingService globalSettingService;

}
