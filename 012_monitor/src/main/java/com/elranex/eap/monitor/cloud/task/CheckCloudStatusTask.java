/*
 * Drives the cloud indicator LED from the cloud connection status and whether the device has a
 * bound owner. A Spring timer runs refreshLedState, which returns early on a software controller
 * or before the connection manager is initialized. Otherwise it maps the situation to one of three
 * LedState values. It calls the matching CloudKeyService LED method only when that value differs
 * from the one stored on the previous run, so the LED is not re-commanded every five seconds.
 */
package com.elranex.eap.monitor.cloud.task;

import com.elranex.eap.domain.cloud.CloudUser;
import com.elranex.eap.monitor.cloud.connection.CloudConnectionManager;
import com.elranex.eap.monitor.cloud.clouduser.service.CloudUserService;
import com.elranex.eap.monitor.cloudkey.service.CloudKeyService;
import com.elranex.eap.util.CommonUtils;
import com.tplink.eap.cloudsdk.client.ConnectionStatus;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component("checkCloudStatusTask")
public class CheckCloudStatusTask
{
    private Logger logger = LoggerFactory.getLogger(CheckCloudStatusTask.class);
    
    private static final long BLINK_PERIOD_MS = 1000L;

    @Autowired
    private CloudUserService cloudUserService;

    @Autowired
    private CloudKeyService cloudKeyService;
    
    /**
     * Last LED state applied; null until the first decision, so the first pass that reaches a
     * branch always sends an LED command.
     */
    private LedState ledState;
            
    /**
     * With fixedDelay, the next run starts 5 s after the previous one finishes, so runs never
     * overlap.
     */
    @Scheduled(fixedDelay = 5 * 1000L)
    public void refreshLedState()
    {
        if (CommonUtils.isSoftwareController())
        {
            return;
        }
        
        // Returns without touching ledState, so the LED keeps whatever it last showed.
        if (!CloudConnectionManager.isInitialized())
        {
            logger.debug("CloudClientProxy isn't initialized.");
            return;
        }

        if (!CloudConnectionManager.getInstance().getConnectionStatus().equals(ConnectionStatus.CONNECTED))
        {
            if (ledState == null || !ledState.equals(LedState.DISCONNECTED))
            {
                ledState = LedState.DISCONNECTED;
                cloudKeyService.cloudLedOff();
                logger.info("Cloud connection is not connected, so turn off led.");
            }
        }
        else
        {
            CloudUser owner = cloudUserService.getOwner();
            // An owner whose encrypted account id is blank counts the same as having no owner.
            if (owner == null || StringUtils.isBlank(owner.getAccountIdEncrypted()))
            {
                if (ledState == null || !ledState.equals(LedState.CONNECTED_WAIT_BINDING))
                {
                    ledState = LedState.CONNECTED_WAIT_BINDING;
                    // Passes the 1000 ms period as the blink interval.
                    cloudKeyService.cloudLedBlink(BLINK_PERIOD_MS);
                    logger.info("Current device is not bound, so blinks led.");
                }
            }
            else
            {
                if (ledState == null || !ledState.equals(LedState.CONNECTED_BOUND))
                {
                    ledState = LedState.CONNECTED_BOUND;
                    cloudKeyService.cloudLedOn();
                    logger.info("Current device is bound and cloud connection is connected, so turns on led.");
                }
            }
        }
    }
}
