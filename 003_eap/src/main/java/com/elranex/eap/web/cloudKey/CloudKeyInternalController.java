/*
 * Serves a GET endpoint, cloudkey/internal/reset, that resets the cloud binding account only when
 * the caller sends a token equal to the contents of /tmp/ctrl_gen_code. createTokenFile writes a
 * fresh random UUID to that file once at startup and again after every token that matches,
 * replacing the previous UUID. verifyToken reads the file and compares it with the request token.
 * On a software controller the file is never written and the endpoint answers 404. The shared lock
 * makes each request's check, token replacement and reset one step.
 */
package com.elranex.eap.web.cloudKey;

import com.elranex.eap.monitor.cloud.clouduser.service.CloudUserService;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.CommonUtils;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "cloudkey/internal")
public class CloudKeyInternalController {

    private static final Logger logger = LoggerFactory.getLogger(CloudKeyInternalController.class);
    @Autowired
    private CloudUserService cloudUserService;
    
    /**
     * Static, so it is shared by every instance: two concurrent requests carrying the same token
     * are checked one after the other, and the second sees the new UUID.
     */
    private final static Object lock = new Object();
    
    @RequestMapping(value = "reset", method = RequestMethod.GET)
    @ResponseBody
    public Integer handleReset(String token, HttpServletResponse response) {
        
        if(CommonUtils.isSoftwareController()){
            response.setStatus(404);
            return null;
        }
        
        synchronized (lock) {
            if(!this.verifyToken(token)){
                return 1;
            }
            
            if(cloudUserService.resetBindingAccount().success()){
                return 0;
            }
            return 2;
        }
    }
    
    
    /**
     * Runs once after injection, so a token exists before the first request; verifyToken also
     * calls it after each match.
     */
    @PostConstruct
    public void createTokenFile() { 
        if(CommonUtils.isSoftwareController()){
            return ;
        }
        
        String uuid = UUID.randomUUID().toString();
        File resetCodeFile = new File("/tmp/ctrl_gen_code");
        try {
            // exists() short-circuits createNewFile, and FileWriter truncates the file, so it then
            // holds only the new 36-character UUID; an IOException is swallowed and leaves the
            // file as it was.
            if (resetCodeFile.exists() || resetCodeFile.createNewFile()) {
                FileWriter w = new FileWriter(resetCodeFile);
                w.write(uuid);
                w.close();
            }
        } catch (IOException e) {
            //do nothing
        }
    }
    
    private boolean verifyToken(String token) {
        if(StringUtil.isEmpty(token)){
            return false;
        }
        File resetCodeFile = new File("/tmp/ctrl_gen_code");
        try {
            if (!resetCodeFile.exists()) {
                return false;
            }
            FileReader r = new FileReader(resetCodeFile);
            // A UUID's string form is 36 characters, so a shorter file fails the read count, and a
            // 37-character token fails equals.
            char[] buf = new char[36];
            if (r.read(buf) != 36 || !token.equals(new String(buf))){
                return false;
            }
            this.createTokenFile();
            return true;
        } catch (IOException e) {
            // Only the message is logged; false makes handleReset return 1.
            logger.error(e.getMessage());
            return false;
        }
    }
}
