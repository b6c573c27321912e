/*
 * Registers or checks a Facebook Wi-Fi gateway through FacebookServiceI and wraps the outcome in
 * an OperationResult holding a success flag, a message and the gateway data. fbwificonfig
 * registers a new gateway when no id is sent and otherwise checks the given id. fbwificonfigget
 * returns the gateway's full configuration for an id.
 */
package com.elranex.eap.web.monitor.globalsetting;

import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.portal.FacebookData;
import com.elranex.eap.monitor.globalsetting.service.FacebookServiceI;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Global Settings - Facebook Wifi Config
 *
 */
@Controller
@RequestMapping("/globalsetting")
public class FacebookConfigController {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * These three values make up the descriptive name and the software and hardware versions sent
     * when a gateway is registered.
     */
    public static String CONST_SW_NAME      = "EAP Controller";
    public static String CONST_SW_VERSION   = "2.5.4";
    public static String CONST_HW_VERSION   = "1.0";

    @Autowired
    FacebookServiceI facebookService;

    @RequestMapping(value = "fbwificonfig", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult FacebookWifiConfig(String id, String secret){
        FacebookData.ResponseGatewayRegister gwRegisterInfo = null;
        FacebookData.ResponseGatewayConfiguration gwConf = null;
        boolean result = false;
        String message = "";
        // A null id means a new registration. The gateway name joins the software name, " v", the
        // version, " Created at " and a bracketed timestamp. Success means the returned error
        // equals FacebookData.SUCCESS.
        if(null == id){
            SimpleDateFormat df = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss]");
            String strDateTime = df.format(new Date());
            gwRegisterInfo = facebookService.gatewayRegister(CONST_SW_NAME + " v" + CONST_SW_VERSION + " Created at " + strDateTime, CONST_SW_VERSION, CONST_HW_VERSION);

            if (FacebookData.SUCCESS != gwRegisterInfo.getError()) {
                message = "Failed!";
                result = false;
            } else {
                message = "Succeeded!";
                result = true;
            }
            return new OperationResult(result, message, gwRegisterInfo);
        }

        // For an existing id, the lookup result is put into a ResponseGatewayRegister so the reply
        // has the same shape as a registration. It holds the lookup's error code plus the id and
        // secret sent by the caller; this code does not check the secret.
        gwConf = facebookService.gatewayGet(id);
        if(FacebookData.SUCCESS != gwConf.getError()){
            logger.error("Gateway check failed! You need to delete this entry!");
            result = false;
            message = "Failed";
        }else{
            result = true;
            message = "Succeeded";
        }

        gwRegisterInfo = new FacebookData.ResponseGatewayRegister();
        gwRegisterInfo.setError(gwConf.getError());
        gwRegisterInfo.setId(id);
        gwRegisterInfo.setSecret(secret);

        return new OperationResult(result, message,gwRegisterInfo);
    }

    @RequestMapping(value = "fbwificonfigget", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult FacebookWifiConfigGet(String id){
        boolean result = false;
        String message = null;
        FacebookData.ResponseGatewayConfiguration gwConf = null;

        // Returns a failure for a null id without calling the service.
        if(null == id){
            return new OperationResult(false, "Null Gateway Id",null);
        }
        gwConf = facebookService.gatewayGet(id);

        if(FacebookData.SUCCESS != gwConf.getError()){
            logger.error("Gateway check failed! You need to delete this entry!");
            result = false;
            message = "Failed";
        }else{
            result = true;
            message = "Succeeded";
        }
        // The full configuration is returned on both success and failure, so the caller can
        // inspect the error code.
        return new OperationResult(result, message,gwConf);
    }
    
    /**
     * Standalone entry point that prints the current time in the bracketed format used for gateway
     * names.
     */
    public static void main(String[] args) throws Exception {
        SimpleDateFormat df = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss]");
        System.out.println(df.format(new Date()));
    }
}
