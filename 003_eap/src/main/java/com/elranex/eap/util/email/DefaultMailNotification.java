/*
 * Sends one mail on a worker thread and turns the outcome into an OperationResult. `init` must run
 * first: it stores the given server in the shared manager singleton and builds a DefaultMailSender
 * from it, so `notify` relies on the `sender` field that `init` fills. `notify` waits a bounded
 * time for the worker's result. Send failures, timeouts and interruptions all come back as a
 * failure result rather than an exception.
 */
package com.elranex.eap.util.email;

import com.elranex.eap.domain.email.MailInfo;
import com.elranex.eap.domain.email.MailServer;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.exception.EapException;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default 邮件通知实现
 */
public class DefaultMailNotification implements MailNotification {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Upper bound in seconds that `notify` blocks waiting for a send.
	 */
	private static final int WAIT_TIME_OUT = 3; // Unit:second

	private MailSender sender; // 邮件发送者

	@Override
	public boolean init(MailServer mailServer) {
		// The manager is a process-wide singleton, so this overwrites the server for every other
		// user of it.
		MailServerManager mailServerManager = DefaultMailServerManager.getInstance();
		mailServerManager.setMailServer(mailServer);
		sender = new DefaultMailSender(mailServerManager);
		// Returns the manager's `checked` flag. That flag changes only through `setChecked`, not
		// here.
		return mailServerManager.isChecked();
	}

	@Override
	public OperationResult notify(MailInfo mailInfo) {
		// A fresh single-thread executor for each call. The finally block shuts it down, so no
		// worker thread is kept between calls.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Future<OperationResult> future = executor.submit(new MailThread(mailInfo));
		try {
			return future.get(WAIT_TIME_OUT, TimeUnit.SECONDS);
		} catch (Exception e) {
			// This covers a timeout after WAIT_TIME_OUT, interruption, and any exception thrown by
			// the worker, which arrives wrapped in ExecutionException. `shutdown` does not stop a
			// running task, so a timed-out send may still finish later.
			logger.debug(e.getMessage());
			return new OperationResult(false, "Failed to send email to the specified recipient.");
		} finally {
			executor.shutdown();
		}
	}

	/**
	 * Callable run on the executor. It reads the outer instance's `sender` and `logger`.
	 */
	private class MailThread implements Callable<OperationResult> {
		private MailInfo mailInfo;

		public MailThread(MailInfo mailInfo) {
			this.mailInfo = mailInfo;
		}

		@Override
		public OperationResult call() {
			logger.debug("Run mail send thread...");
			try {
				sender.sendMail(mailInfo);
			} catch (EapException e) {
				logger.debug("Send mail exception: " + e.getMessage());
				return new OperationResult(false, "Failed to send email to the specified recipient.");
			}
			return new OperationResult(true, "An email was sent.");
		}
	}
}
