/*
 * Maps every Eventer overload onto one eventMessage call. It builds the key from the eventer name,
 * module and event type, and fixes the level string for each method family. A missing date or AP
 * MAC is passed as null. Subclasses decide what eventMessage does with the result.
 */
package com.elranex.eap.monitor.monitor.eventer.impl;

import java.util.Date;

public abstract class AbstractEventer implements ExtendedEventer {

	/**
	 * Becomes the key prefix, which EventerEvent.getName later reads back to choose appenders in
	 * EventerContext.
	 */
	private final  String eventName;


	public AbstractEventer() {
		super();
		// An eventer built without a name uses Default as its prefix. EventerContext registers no
		// appender for that name, so its events reach none.
		this.eventName = "Default";
	}

	public AbstractEventer(String eventName) {
		super();
		this.eventName = eventName;
	}

	/**
	 * Example: eventer ALT with module AP and type BusyOfCpu gives key ALT_AP_BusyOfCpu. An
	 * underscore inside eventName would change the name read back, because getName splits at the
	 * first underscore.
	 */
	private String getKey(String module,String evenType) {
		return eventName+"_"+module+"_"+evenType;
	}


	@Override
	public void info(String module,String evenType, String message) {
		// The info methods send level INFO, while warn sends WARNING and error sends ERROR.
		eventMessage(getKey(module,evenType), "INFO", message, null, null);
	}

	@Override
	public void info(String module,String evenType, String message, String apMac) {
		eventMessage(getKey(module,evenType), "INFO", message, null, apMac);
	}

	@Override
	public void info(String module,String evenType, String message, Date datetime) {
		eventMessage(getKey(module,evenType), "INFO", message, datetime, null);
	}

	@Override
	public void info(String module,String evenType, String message, Date datetime,
			String apMac) {
		eventMessage(getKey(module,evenType), "INFO", message, datetime, apMac);
	}

	@Override
	public void warn(String module,String evenType, String message) {
		// WARNING, not WARN, is the level string that LogAppender stores for these calls.
		eventMessage(getKey(module,evenType), "WARNING", message, null, null);
	}

	@Override
	public void warn(String module,String evenType, String message, String apMac) {
		eventMessage(getKey(module,evenType), "WARNING", message, null, apMac);
	}

	@Override
	public void warn(String module,String evenType, String message, Date datetime) {
		eventMessage(getKey(module,evenType), "WARNING", message, datetime, null);
	}

	@Override
	public void warn(String module,String evenType, String message, Date datetime,
			String apMac) {
		eventMessage(getKey(module,evenType), "WARNING", message, datetime, apMac);

	}

	@Override
	public void error(String module,String evenType, String message) {
		// The ERROR level reaches LogAppender; AlertAppender ignores levels.
		eventMessage(getKey(module,evenType), "ERROR", message, null, null);
	}

	@Override
	public void error(String module,String evenType, String message, String apMac) {
		eventMessage(getKey(module,evenType), "ERROR", message, null, apMac);
	}

	@Override
	public void error(String module,String evenType, String message, Date datetime) {
		eventMessage(getKey(module,evenType), "ERROR", message, datetime, null);
	}

	@Override
	public void error(String module,String evenType, String message, Date datetime,
			String apMac) {
		eventMessage(getKey(module,evenType), "ERROR", message, datetime, apMac);
	}

	@Override
	public void event(String module,String evenType, String message) {
		// The event methods send a null level. AlertAppender ignores levels, and LogAppender
		// stores null as the level.
		eventMessage(getKey(module,evenType), null, message, null, null);

	}

	@Override
	public void event(String module,String evenType, String message, String apMac) {
		eventMessage(getKey(module,evenType), null, message, null, apMac);

	}

	@Override
	public void event(String module,String evenType, String message, Date datetime) {
		eventMessage(getKey(module,evenType), null, message, datetime, null);

	}

	@Override
	public void event(String module,String evenType, String message, Date datetime,
			String apMac) {
		eventMessage(getKey(module,evenType), null, message, datetime, apMac);
	}

}
