/*
 * Entry point for raising events at four kinds of level. Each call takes a module, an event type
 * and a message. Overloads optionally add a date, an access-point MAC or both. AbstractEventer
 * folds all sixteen overloads into a single eventMessage call.
 */
package com.elranex.eap.monitor.monitor.eventer;

import java.util.Date;

public interface Eventer {

	/**
	 * Calls without a date or MAC pass null for them, and appenders then stamp the current time.
	 */
	public void info(String module,String event, String message);

	public void info(String module,String event, String message, String apMac);

	public void info(String module,String event, String message, Date datetime);

	public void info(String module,String event, String message, Date datetime,
			String apMac);

	public void warn(String module,String event, String message);

	public void warn(String module,String event, String message, String apMac);

	public void warn(String module,String event, String message, Date datetime);

	public void warn(String module,String event, String message, Date datetime,
			String apMac);

	public void error(String module,String event, String message);

	public void error(String module,String event, String message, String apMac);

	public void error(String module,String event, String message, Date datetime);

	public void error(String module,String event, String message, Date datetime,
			String apMac);

	/**
	 * AbstractEventer gives events raised here a null level instead of INFO, WARNING or ERROR.
	 */
	public void event(String module,String event, String message);

	public void event(String module,String event, String message, String apMac);

	public void event(String module,String event, String message, Date datetime);

	public void event(String module,String event, String message, Date datetime,
			String apMac);
}
