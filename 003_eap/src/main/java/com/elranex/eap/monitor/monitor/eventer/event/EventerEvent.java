/*
 * Mutable event built from a full key, with its name derived from that key's prefix. Level, AP MAC
 * and date may each be null. Appenders substitute the current time when the date is null.
 */
package com.elranex.eap.monitor.monitor.eventer.event;

import java.util.Date;

public class EventerEvent extends AbstractEvent {

	private String key;
	private String message;
	private String level;
	private String apMac;
	private Date datetime;

	/**
	 * The shorter constructors leave level, AP MAC and date null.
	 */
	public EventerEvent(String key, String message) {
		this(key, message, null, null, null);
	}

	public EventerEvent(String key, String message, String level) {
		this(key, message, level, null, null);
	}

	public EventerEvent(String key, String message, String level, String apMac,
			Date datetime) {
		super();
		this.key = key;
		this.message = message;
		this.level = level;
		this.apMac = apMac;
		this.datetime = datetime;
	}

	@Override
	public String getLevel() {
		return level;
	}

	// the event name is the part of the key before the first underscore
	@Override
    public String getName() {
        // For key ALT_AP_BusyOfCpu this returns ALT. A key without underscores returns the whole
        // key, and a null key throws.
        return this.key.split("_")[0];
    }

	@Override
	public String getKey() {
		return this.key;
	}

	@Override
	public String getMessage() {
		return this.message;
	}

	@Override
	public Date getDatetime() {
		return this.datetime;
	}

	@Override
	public String getApMac() {
		return apMac;
	}

	public void setDatetime(Date datetime) {
		this.datetime = datetime;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	/**
	 * Changing the key also changes getName, and so which appenders get the event if it is
	 * dispatched afterwards.
	 */
	public void setKey(String key) {
		this.key = key;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setApMac(String apMac) {
		this.apMac = apMac;
	}

	@Override
	public String toString() {
		return "EventerEvent{" + ", key='" + key + '\'' + ", level='" + level
				+ '\'' + ", message='" + message + '\'' + ", apMac='" + apMac
				+ '\'' + ", datetime=" + datetime + '}';
	}

}
