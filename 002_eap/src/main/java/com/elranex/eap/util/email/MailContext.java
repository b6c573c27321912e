package com.elranex.eap.util.email;

import com.elranex.eap.domain.email.MailServer;

/**
 * The context of mail.
 *
 */
public interface MailContext {

	public abstract MailServer getServer();

	/**
	 * Setting the server does not connect. A SmtpMailSender reads it when it is constructed.
	 */
	public abstract void setServer(MailServer server);

	/**
	 * Test the validation of mail server.
	 * @param server
	 * @return {@code true} if the server is valid,
	 * 		otherwise {@code false} 
	 */
	public abstract boolean validateServer(MailServer server);

	/**
	 * In MailContextImpl this stays false unless setConnected is called.
	 */
	public abstract boolean isConnected();
}
