/*
 * Reads and updates the management VLAN setting through the global setting service. The GET
 * returns the stored enable flag and VLAN id in a ManagementVlanInfo. The POST checks validation
 * and then requires the stored record to exist. It overwrites both fields from the form and saves
 * the record, and the service's result is returned as it is.
 */
package com.elranex.eap.web.monitor.globalsetting;

import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.ManagementVlanSetting;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingServiceI;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.util.validator.Validator;
import com.elranex.eap.web.monitor.globalsetting.pageinfo.ManagementVlanInfo;

import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/globalsetting")
public class ManagementVlanController {
    private Logger logger = LoggerFactory.getLogger(ManagementVlanController.class);
    @Autowired
    private GlobalSettingServiceI globalSettingService;

    @RequestMapping(value = "setManagementVlan", method = RequestMethod.POST)
    public @ResponseBody
    OperationResult saveManagementVlanStatus(@Valid ManagementVlanInfo entry, BindingResult br) {
        // Validation errors are returned first, before the null check and before any database
        // read.
        if(br.getAllErrors()!=null && !br.getAllErrors().isEmpty()){
            return new OperationResult(false, Validator.formatValidateErrorMessage(br.getAllErrors()));
        }
        if(entry==null){
            return ConstVar.PARAM_ERROR_OR;
        }
        ManagementVlanSetting setting = globalSettingService.getManagementVlanSetting();
        // The record is not created here, so a missing record makes every save fail with this
        // message.
        if(setting == null){
            return new OperationResult(false,"No this entry found in database.");
        }
        // Both fields are always overwritten, so a form that leaves one out still replaces its
        // stored value.
        setting.setManagementVlanEnable(entry.getManagementVlanEnable());
        setting.setManagementVlanId(entry.getManagementVlanId());
        return globalSettingService.saveManagementVlanSetting(setting,true);
    }

    @RequestMapping(value = "getManagementVlan", method = RequestMethod.GET)
    public @ResponseBody ManagementVlanInfo getManagementVlanStatus(){
        ManagementVlanSetting setting = globalSettingService.getManagementVlanSetting();
        if(setting == null){
            // With no stored record the page receives no setting to show.
            return null;
        }
        ManagementVlanInfo entry = new ManagementVlanInfo();
        entry.setManagementVlanId(setting.getManagementVlanId());
        entry.setManagementVlanEnable(setting.getManagementVlanEnable());
        return entry;
    }

}
