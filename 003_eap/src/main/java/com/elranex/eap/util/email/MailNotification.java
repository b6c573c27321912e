/*
 * Contract for mail notification: configure a server first, then send a MailInfo and get a result.
 */
package com.elranex.eap.util.email;

import com.elranex.eap.domain.email.MailInfo;
import com.elranex.eap.domain.email.MailServer;
import com.elranex.eap.domain.global.OperationResult;

public interface MailNotification {

	public boolean init(MailServer mailServer);
	
	public OperationResult notify(MailInfo mailInfo);
}
