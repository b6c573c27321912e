/*
 * Moves the stored log settings to and from the LogSettingInfo page form, covering mail alerts,
 * the mail schedule, the remote log server and NVRAM. The GET copies fields out to the page, and
 * the password is not among the fields it copies. The POST validates the form, loads the current
 * record or starts a new one, and copies each group only when that group's enable flag is on, so a
 * disabled group keeps its last stored values. The finished record is then saved through the
 * service.
 */
package com.elranex.eap.web.monitor.globalsetting;

import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.LogSetting;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingServiceI;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.util.validator.Validator;
import com.elranex.eap.web.monitor.globalsetting.pageinfo.LogSettingInfo;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/globalsetting")
public class LogSettingController {
    @Autowired
    private GlobalSettingServiceI globalSettingService;

    @RequestMapping(value = "getLogSetting", method = RequestMethod.GET)
    public @ResponseBody
    LogSettingInfo getLogSetting() {
        // With no stored record the handler returns null, so the page receives no settings to
        // show.
        LogSetting setting = globalSettingService.getLogSetting();
        if(setting==null){
            return null;
        }
        LogSettingInfo entry = new LogSettingInfo();
        entry.setAutoMailEnable(setting.getAutoMailEnable());
        entry.setFromAddress(setting.getFromAddress());
        entry.setToAddress(setting.getToAddress());
        entry.setAuthEnable(setting.getAuthEnable());
        entry.setPort(setting.getPort());
        entry.setServer(setting.getServer());
        entry.setUserName(setting.getUserName());

        entry.setTimeMode(setting.getTimeMode());
        entry.setFixationTimeH(setting.getFixationTimeH());
        entry.setFixationTimeM(setting.getFixationTimeM());
        entry.setPeriodTime(setting.getPeriodTime());

        entry.setServerEnable(setting.getServerEnable());
        entry.setLogServerIp(setting.getLogServerIp());
        entry.setLogServerPort(setting.getLogServerPort());
        entry.setNvramEnable(setting.getNvramEnable());
        return entry;
    }



    @RequestMapping(value="saveLogSetting",method=RequestMethod.POST)
    public @ResponseBody OperationResult saveLogSetting(@Valid LogSettingInfo entry, BindingResult br){
        if (entry == null) {
            return ConstVar.PARAM_ERROR_OR;
        }

        //validate before update or add, if invalid, return error message
        if(br.getAllErrors()!= null && !br.getAllErrors().isEmpty()){
            // Validation messages from the bound form are returned before any database read.
            return new OperationResult(false, Validator.formatValidateErrorMessage(br.getAllErrors()));
        }
        // When no record exists yet, a new LogSetting is filled in its place.
        LogSetting setting = globalSettingService.getLogSetting();
        if(setting == null){
            setting = new LogSetting();
        }
        setting.setAutoMailEnable(entry.getAutoMailEnable());
        // When auto mail is off, only the flag changes, and the stored address, server,
        // authentication and schedule fields are left as they were.
        if(entry.getAutoMailEnable()){
            setting.setFromAddress(entry.getFromAddress());
            setting.setToAddress(entry.getToAddress());
            setting.setAuthEnable(entry.getAuthEnable());
            if(entry.getAuthEnable()){
                //handle password
                if(entry.getPassword()!=null && !entry.getPassword().equals("")){
                    setting.setPassword(entry.getPassword());
                }
                setting.setUserName(entry.getUserName());
            }
            setting.setPort(entry.getPort());
            setting.setServer(entry.getServer());
            setting.setTimeMode(entry.getTimeMode());
            // Only the chosen time mode's fields are written. "Period Time" sets the period, and
            // any other mode sets the fixed hour and minute. The other mode's stored values stay
            // as they were.
            if(entry.getTimeMode().equals("Period Time")){
                setting.setPeriodTime(entry.getPeriodTime());
            }else {
                setting.setFixationTimeH(entry.getFixationTimeH());
                setting.setFixationTimeM(entry.getFixationTimeM());
            }
        }
        setting.setServerEnable(entry.getServerEnable());
        // The remote log server address and port are written only while the server is enabled;
        // otherwise the old values stay.
        if(entry.getServerEnable()){
            setting.setLogServerIp(entry.getLogServerIp());
            setting.setLogServerPort(entry.getLogServerPort());
        }
        setting.setNvramEnable(entry.getNvramEnable());
        // The service's OperationResult goes back to the page unchanged.
        return globalSettingService.saveLogSetting(setting,true);
    }

}
