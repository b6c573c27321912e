/*
 * Holds one shared MailServer and a `checked` flag behind a lazily created singleton. The holder
 * class creates the instance the first time `getInstance` is called, and JVM class initialization
 * makes that creation thread-safe.
 */
package com.elranex.eap.util.email;

import com.elranex.eap.domain.email.MailServer;

public class DefaultMailServerManager implements MailServerManager {

	private MailServer mailServer;

	/**
	 * False until `setChecked` is called.
	 */
	private boolean checked;

	private DefaultMailServerManager() {

	}

	private static class MailServerManagerImplFactory {
		private static MailServerManager instance = new DefaultMailServerManager();
	}

	public static MailServerManager getInstance() {
		return MailServerManagerImplFactory.instance;
	}

	@Override
	public MailServer getMailServer() {
		return mailServer;
	}

	@Override
	public void setMailServer(MailServer mailServer) {
		this.mailServer = mailServer;
	}

	@Override
	public boolean testMailServer(MailServer mailServer) {
		// Returns false for every input.
		return false;
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

}
