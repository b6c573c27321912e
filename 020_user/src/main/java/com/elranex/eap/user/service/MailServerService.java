/*
 * Declares reading and writing of the stored mail server setting, each both as a direct object
 * call and as a JSON request call answering with an OperationResponse.
 */
package com.elranex.eap.user.service;

import com.elranex.eap.domain.email.MailServer;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;

import net.sf.json.JSONObject;

public interface MailServerService {

    MailServer getMailServer();

    OperationResponse getMailServer(ControlType type, JSONObject reqObj);

    OperationResponse setMailServer(MailServer mailServer);

    OperationResponse setMailServer(ControlType type, JSONObject reqObj);

}
