/*
 * Reads and writes advanced radio parameters kept in one Wireless record, which holds a 2.4GHz
 * copy and a 5GHz copy of each parameter. The page form carries one band's values at a time. On
 * save the band is chosen by postType text, and on read by a numeric type, and the controller maps
 * the form onto the matching fields. Band-steering reads and updates are handed straight to the
 * service.
 */
package com.elranex.eap.web.monitor.globalsetting;

import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.BandSteering;
import com.elranex.eap.domain.globalsetting.Wireless;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingServiceI;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.util.validator.Validator;
import com.elranex.eap.web.monitor.globalsetting.pageinfo.WirelessSettingInfo;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/globalsetting")
public class WirelessSettingController {

    @Autowired
    private GlobalSettingServiceI globalSettingService;

    @RequestMapping(value = "setAdvanceWireless", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult setAdvanceWireless(@Valid WirelessSettingInfo entry, BindingResult br) {
        if(br.getAllErrors()!=null && !br.getAllErrors().isEmpty()) {
            return new OperationResult(false, Validator.formatValidateErrorMessage(br.getAllErrors()));
        }
        if (entry == null) {
            return ConstVar.PARAM_ERROR_OR;
        }
        Wireless setting = globalSettingService.getWirelessSetting();

        if(setting == null) {
            setting = new Wireless();
        }
        // postType must be exactly "2.4GHz" or "5GHz", with matching case. Any other value returns
        // a parameter error without saving.
        if(entry.getPostType().equals("2.4GHz")){
            setting.setBeaconInterval2g(entry.getBeaconInterval());
            setting.setDtimPeriod2g(entry.getDtimPeriod());
            setting.setFragmentationThreshold2g(entry.getFragmentationThreshold());
            setting.setAirtimeFairness2g(entry.getAirtimeFairness());
            setting.setMcsIndex2g(entry.getMcsIndex());
            setting.setRtsThreshold2g(entry.getRtsThreshold());
            setting.setBasicRate2g(entry.getBasicRate());
            setting.setSupportRate2g(entry.getSupportRate());
            // The band number passed here, 0 for 2.4GHz and 1 for 5GHz, matches the type values
            // getAdvanceWireless uses to pick a band.
            return  globalSettingService.saveWirelessSetting(setting, 0, true);
        }
        else if(entry.getPostType().equals("5GHz")){
            setting.setBeaconInterval5g(entry.getBeaconInterval());
            setting.setDtimPeriod5g(entry.getDtimPeriod());
            setting.setFragmentationThreshold5g(entry.getFragmentationThreshold());
            setting.setAirtimeFairness5g(entry.getAirtimeFairness());
            setting.setMcsIndex5g(entry.getMcsIndex());
            setting.setRtsThreshold5g(entry.getRtsThreshold());
            setting.setBasicRate5g(entry.getBasicRate());
            setting.setSupportRate5g(entry.getSupportRate());
            return  globalSettingService.saveWirelessSetting(setting, 1, true);
        }else{
            return ConstVar.PARAM_ERROR_OR;
        }

    }

    @RequestMapping(value = "getAdvanceWireless", method = RequestMethod.GET)
    @ResponseBody
    public WirelessSettingInfo getAdvanceWireless(Integer type) {

        Wireless setting = globalSettingService.getWirelessSetting();
        if (setting == null) {
            return null;
        }
        WirelessSettingInfo entry = new WirelessSettingInfo();
        if(type == 0){
            entry.setBasicRate(setting.getBasicRate2g());
            entry.setBeaconInterval(setting.getBeaconInterval2g());
            entry.setDtimPeriod(setting.getDtimPeriod2g());
            entry.setFragmentationThreshold(setting.getFragmentationThreshold2g());
            entry.setAirtimeFairness(setting.getAirtimeFairness2g());
            entry.setMcsIndex(setting.getMcsIndex2g());
            entry.setRtsThreshold(setting.getRtsThreshold2g());
            entry.setSupportRate(setting.getSupportRate2g());
        }
        else{
            entry.setBasicRate(setting.getBasicRate5g());
            entry.setBeaconInterval(setting.getBeaconInterval5g());
            entry.setDtimPeriod(setting.getDtimPeriod5g());
            entry.setFragmentationThreshold(setting.getFragmentationThreshold5g());
            entry.setAirtimeFairness(setting.getAirtimeFairness5g());
            entry.setMcsIndex(setting.getMcsIndex5g());
            entry.setRtsThreshold(setting.getRtsThreshold5g());
            entry.setSupportRate(setting.getSupportRate5g());
        }
        return entry;
    }
    /**
     * No method is given, so this mapping answers any HTTP method, and so does
     * refreshBandSteering.
     */
    @RequestMapping("getBandSteering")
    @ResponseBody
    public BandSteering getBandSteering() {
        return globalSettingService.getBandSteering();
    }

    @RequestMapping("refreshBandSteering")
    @ResponseBody
    public OperationResult refreshBandSteering(BandSteering bs) {
        return globalSettingService.refreshBandSteering(bs);
    }
}
