/*
 * Serves the hotspot local-user edit page. A request to /hotspot/localUser/editUserPage copies its
 * optional id straight into the model as "val" and renders the hotspot/editUser view, without
 * looking up the user here.
 */
package com.elranex.eap.web.hotspot;

import com.elranex.eap.monitor.hotspot.repo.LocalUserRepository;
import com.elranex.eap.monitor.hotspot.service.LocalUserServiceI;
import com.elranex.eap.monitor.monitor.helper.MonitorHelper;
import com.elranex.eap.monitor.monitor.helper.MonitorHelperFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/hotspot/localUser")
public class LocalUserController {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Obtained once from the factory when the class loads and shared by every instance of this
     * controller.
     */
    private static final MonitorHelper monitorHelper = MonitorHelperFactory.getMonitorHelper();
    @Autowired
    private LocalUserServiceI localUserService;

    @Autowired
    private LocalUserRepository localUserRepository;

    @RequestMapping(value = "/editUserPage.**")
    public String editUserPage(@RequestParam(value = "id", required = false) String id, ModelMap modelMap) {
        // A missing id binds as null, so the view gets a null "val" instead of an error.
        modelMap.addAttribute("val", id);
        return "hotspot/editUser";
    }
}
