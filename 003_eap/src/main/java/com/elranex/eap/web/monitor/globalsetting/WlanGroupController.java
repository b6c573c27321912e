/*
 * Lists, fetches, saves and deletes WLAN groups through the WLAN group service. The band text from
 * the page becomes a radio id: 0 for "2.4GHz" in any case, and 1 for any other text.
 */
package com.elranex.eap.web.monitor.globalsetting;

import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.WlanGroup;
import com.elranex.eap.monitor.globalsetting.service.WlanGroupServiceI;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.util.validator.Validator;
import com.elranex.eap.web.monitor.globalsetting.pageinfo.WlanGroupInfo;

import java.util.List;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/globalsetting")
public class WlanGroupController {

    @Autowired
    private WlanGroupServiceI wlanGroupService;

    @RequestMapping(value = "/wlanList", method = RequestMethod.POST)
    @ResponseBody
    public List<WlanGroup> getWlanList(@RequestParam String band) {
        if (null == band) {
            return null;
        }
        Integer radioId = band.equalsIgnoreCase("2.4GHz") ? 0 : 1;
        return wlanGroupService.getBySiteAndRadioId(radioId);
    }

    @RequestMapping(value = "/getWlanGroup", method = RequestMethod.GET)
    @ResponseBody
    public WlanGroup getWlanGroup(String val){
        if(null == val){
            return null;
        }

        return wlanGroupService.getWlanGroup(val);
    }

    @RequestMapping(value = "/saveWlanGroup", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult saveWlanGroup(@Valid WlanGroupInfo wlanGroup, BindingResult br) {
        if(br.getAllErrors()!=null && !br.getAllErrors().isEmpty()) {
            return new OperationResult(false, Validator.formatValidateErrorMessage(br.getAllErrors()));
        }
        if (null == wlanGroup) {
            return ConstVar.PARAM_ERROR_OR;
        }
        WlanGroup wg = new WlanGroup();
        wg.setWlanId(wlanGroup.getWlanId());
        wg.setName(wlanGroup.getName());
        if(wlanGroup.getBand() != null) {
            wg.setRadioId(wlanGroup.getBand().equalsIgnoreCase("2.4GHz")?0:1);
        }

        return wlanGroupService.saveWlanGroup(wg);
    }

    @RequestMapping(value = "/deleteWlanGroup", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult deleteWlanGroup(@RequestParam String wlanId){
        if(null == wlanId){
            return ConstVar.PARAM_ERROR_OR;
        }
        return wlanGroupService.deleteWlanGroup(wlanId, true);
    }
}
