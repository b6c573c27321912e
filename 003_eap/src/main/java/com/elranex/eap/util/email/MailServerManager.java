/*
 * Contract for holding a mail server configuration and its checked state.
 */
package com.elranex.eap.util.email;

import com.elranex.eap.domain.email.MailServer;

public interface MailServerManager {

	public MailServer getMailServer();

	public void setMailServer(MailServer mailServer);
	
	boolean testMailServer(MailServer mailServer);
	
	boolean isChecked();
}
