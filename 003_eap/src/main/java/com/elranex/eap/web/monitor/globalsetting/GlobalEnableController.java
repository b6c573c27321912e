/*
 * Serves the global on/off switches as JSON. The GET handler returns the stored GlobalEnable
 * record as it is. The POST handler changes one group of that record, chosen by keyType: it reads
 * the current record, overwrites only that group's fields and saves the whole record back. Fields
 * that belong to other keys therefore keep their stored values.
 */
package com.elranex.eap.web.monitor.globalsetting;

import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.GlobalEnable;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingServiceI;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.web.monitor.globalsetting.pageinfo.GlobalEnableInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/globalsetting")
public class GlobalEnableController {
    private Logger logger = LoggerFactory.getLogger(GlobalEnableController.class);


    @Autowired
    private GlobalSettingServiceI globalSettingService;

    @RequestMapping(value = "getGlobalEnableSetting", method = RequestMethod.GET)
    public @ResponseBody
    GlobalEnable getGlobalEnableSetting() {
        return globalSettingService.getGlobalEnbale();
    }

    @RequestMapping(value = "setGlobalEnableSetting", method = RequestMethod.POST)
    public @ResponseBody
    OperationResult setGlobalEnableSetting(GlobalEnableInfo entry) {
        if (entry == null) {
            return ConstVar.PARAM_ERROR_OR;
        }
        // keyType must match one of three literal strings exactly, case included. For example
        // "ledOn" updates only the LED flag, while "LedOn" or any other value returns the
        // parameter error without touching the database.
        String keyType = entry.getKeyType();
        if(keyType.equals("macFilteringEnable")){
            GlobalEnable globalEnable = globalSettingService.getGlobalEnbale();
            // A missing record is reported as a database error and is not created here, so these
            // switches can be changed only once the record exists.
            if(globalEnable == null){
                return ConstVar.DB_ERROR_OR;
            }
            globalEnable.setMacFilteringEnable(entry.getMacFilteringEnable());
            // The service's boolean is turned into the success or database-error result; keyType
            // is passed along with the full record.
            return globalSettingService.saveGlobalEnable(globalEnable,keyType)
                    ? ConstVar.SUCCESS_OR
                    : ConstVar.DB_ERROR_OR;
        }else if(keyType.equals("schedulerEnable")){
            GlobalEnable globalEnable = globalSettingService.getGlobalEnbale();
            if(globalEnable == null){
                return ConstVar.DB_ERROR_OR;
            }
            globalEnable.setSchedulerEnable(entry.getSchedulerEnable());
            // The scheduler key also carries the association mode, so both fields come from the
            // same request and are saved together.
            globalEnable.setAssociationMode(entry.getAssociationMode());
            return globalSettingService.saveGlobalEnable(globalEnable,keyType)
                    ? ConstVar.SUCCESS_OR
                    : ConstVar.DB_ERROR_OR;
        }
        else if(keyType.equals("ledOn")){
            GlobalEnable globalEnable = globalSettingService.getGlobalEnbale();
            if(globalEnable == null){
                return ConstVar.DB_ERROR_OR;
            }
            globalEnable.setLedOn(entry.getLedOn());
            return globalSettingService.saveGlobalEnable(globalEnable,keyType)
                    ? ConstVar.SUCCESS_OR
                    : ConstVar.DB_ERROR_OR;
        }else {
            return ConstVar.PARAM_ERROR_OR;
        }
    }

}
