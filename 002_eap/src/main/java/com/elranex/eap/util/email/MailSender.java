package com.elranex.eap.util.email;

import com.elranex.eap.domain.email.MailInfo;
import com.elranex.eap.exception.EapException;

import java.util.List;

/**
 * Sends mails.
 *
 */
public interface MailSender {

	/**
	 * Send to real Receiver.
	 * @param info
	 * @throws EapException
	 */
	public abstract void send(MailInfo info) throws EapException;
	
	/**
	 * In SmtpMailSender, each MailInfo is sent in turn. A failure is logged, does not stop the
	 * rest, and is not rethrown.
	 */
	public abstract void sendBatch(List<MailInfo> infos) throws EapException;
	
	/**
	 * @param recipients Email address array.
	 * @param subject
	 * @param contents
	 * @throws EapException
	 */
	public abstract void send(List<String> recipients, String subject, String contents) 
			throws EapException;

	/**
	 * @param recipients Email address array.
	 * @param subject
	 * @param contents
	 * @param attachmentUrl paths of the files to attach.
	 * @throws EapException
	 */
	public abstract void sendWithAttachments(List<String> recipients, String subject, String contents, List<String> attachmentUrl) 
			throws EapException;
}
