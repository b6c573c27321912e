/*
 * Keeps the SMTP settings as a single stored record under the id "mail_server" and exposes them
 * through direct calls and JSON requests. JSON writes take the shared AP lock, turn the params
 * object into a MailServer and hand it to setMailServer, which saves and rereads to confirm.
 * Enabling SMTP replaces the whole record, while disabling it keeps the previously stored fields.
 */
package com.elranex.eap.user.service.impl;

import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.constants.ProductInfo;
import com.elranex.eap.domain.email.MailServer;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.user.repo.MailServerRepository;
import com.elranex.eap.user.service.MailServerService;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.CommonResponses;

import net.sf.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@KeepClass
public class MailServerServiceImpl implements MailServerService {

    private static final Logger logger = LoggerFactory.getLogger(MailServerServiceImpl.class);
    private final String UNIQUE_INDEX = "mail_server";
    @Autowired
    private MailServerRepository mailServerRepository;

    @Override
    public MailServer getMailServer() {
        return mailServerRepository.findOne(UNIQUE_INDEX);
    }

    @Override
    public OperationResponse getMailServer(ControlType type, JSONObject reqObj) {
        MailServer mailServer = getMailServer();
        // Returns OK even when nothing is stored, so the response payload can be null.
        return new OperationResponse(ResErrorCode.OK, mailServer);
    }

    @Override
    public OperationResponse setMailServer(MailServer mailServer) {
        if (null == mailServer) {
            return new OperationResponse(ResErrorCode.INVALID_REQUEST_PARAMS);
        }
        // With SMTP enabled, the incoming object replaces the stored record entirely. Its id, its
        // sender name (from ProductInfo) and its initialized flag are forced.
        if (mailServer.isSmtpEnable()) {
            mailServer.setId(UNIQUE_INDEX);
            mailServer.setSenderName(ProductInfo.productName);
            mailServer.setInitialized(true);
            mailServerRepository.save(mailServer);
        } else {
            // With SMTP disabled, only the enable flag is turned off on the stored record, so
            // saved host and account fields survive; a fresh record is created if none exists.
            MailServer savedMailServer = mailServerRepository.findOne(UNIQUE_INDEX);
            if (savedMailServer == null) {
                savedMailServer = new MailServer();
            }
            savedMailServer.setSmtpEnable(false);
            savedMailServer.setId(UNIQUE_INDEX);
            savedMailServer.setSenderName(ProductInfo.productName);
            savedMailServer.setInitialized(true);
            mailServerRepository.save(savedMailServer);
        }
        // Success is judged by rereading the record, not by the save call; no record gives
        // MAILSERVER_CONFIGURE_FAILED.
        MailServer savedMailServer = mailServerRepository.findOne(UNIQUE_INDEX);
        if (null == savedMailServer) {
            return new OperationResponse(ResErrorCode.MAILSERVER_CONFIGURE_FAILED);
        }
        return CommonResponses.SUCCESS;
    }

    @Override
    public OperationResponse setMailServer(ControlType type, JSONObject reqObj) {
        // The same lock guards controller hostname writes, so these settings writes run one at a
        // time.
        synchronized (LockRegistry.ApLockRegistry) {
            JSONObject paramsObj = reqObj.optJSONObject("params");
            if (paramsObj == null) {
                logger.warn("Invalid request, params is null");
                return CommonResponses.INVALID_PARAMS;
            }
            // The params object is serialized back to JSON text and parsed into a MailServer by
            // JsonUtils before the shared save path runs.
            String mailJson = paramsObj.toString();
            MailServer mailServer = JsonUtils.fromJson(mailJson, MailServer.class);
            return setMailServer(mailServer);
        }
    }

    private boolean hasServer(MailServer mailServer) {
        if (mailServer == null)
            return false;
        return true;
    }
}
