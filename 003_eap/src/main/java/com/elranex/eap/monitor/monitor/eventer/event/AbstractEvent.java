/*
 * Base event whose AP MAC and date default to null, so subclasses must supply name, key, level and
 * message.
 */
package com.elranex.eap.monitor.monitor.eventer.event;

import com.elranex.eap.monitor.monitor.eventer.Event;

import java.util.Date;

public abstract class AbstractEvent implements Event {

    @Override
	public String getApMac() {
		return null;
	}

	@Override
	public Date getDatetime() {
		return null;
	}
}
