/*
 * Changes the single stored login username and password, and reads back the current username. A
 * change is accepted only when the old username and password sent with it match the stored values.
 * The read exposes only the username, placed in the form's old-username field.
 */
package com.elranex.eap.web.monitor.globalsetting;

import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.UserAccountSetting;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingServiceI;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.util.validator.Validator;
import com.elranex.eap.web.monitor.globalsetting.pageinfo.UserAccountInfo;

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
public class UserAccountController {
    private Logger logger = LoggerFactory.getLogger(UserAccountController.class);

    @Autowired
    private GlobalSettingServiceI globalSettingService;

    @RequestMapping(value = "setUserAccount", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult setUserAccount(@Valid UserAccountInfo entry, BindingResult br) {
        if(br.getAllErrors()!=null && !br.getAllErrors().isEmpty()) {
            return new OperationResult(false, Validator.formatValidateErrorMessage(br.getAllErrors()));
        }
        if (entry == null) {
            return ConstVar.PARAM_ERROR_OR;
        }
        UserAccountSetting setting = globalSettingService.getUserAccountSetting();
        if(setting == null){
            return  new OperationResult(false, "No user account entry found in database.");
        }
        String userResult = setting.getUserName();
        String passResult = setting.getPassword();
        // The values are compared with equals, so the match is exact and case-sensitive.
        if(!passResult.equals(entry.getOldPassword()) ||!userResult.equals(entry.getOldUserName())){
            return new OperationResult(false, "Old password/username is not corrected.");
        }

        setting.setPassword(entry.getNewPassword());
        setting.setUserName(entry.getNewUserName());
        // The old values are kept on the setting beside the new ones and are passed to the service
        // together.
        setting.setOldName(entry.getOldUserName());
        setting.setOldPassword(entry.getOldPassword());
        return globalSettingService.saveUserAccountSetting(setting, true);
    }

    @RequestMapping(value = "getUserAccount", method = RequestMethod.GET)
    @ResponseBody
    public UserAccountInfo getUserAccount() {
        UserAccountSetting setting = globalSettingService.getUserAccountSetting();
        if (setting == null) {
            return null;
        }
        UserAccountInfo entry = new UserAccountInfo();

        entry.setOldUserName(setting.getUserName());
        logger.debug("*******entry:*******{}",entry.getOldUserName());
        return entry;
    }

}
