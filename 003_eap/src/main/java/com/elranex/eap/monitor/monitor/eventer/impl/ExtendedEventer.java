/*
 * Adds the single low-level hook into which AbstractEventer funnels every Eventer overload.
 */
package com.elranex.eap.monitor.monitor.eventer.impl;

import com.elranex.eap.monitor.monitor.eventer.Eventer;

import java.util.Date;

public interface ExtendedEventer extends Eventer {

	public void eventMessage(String key,String level,String message,Date datetime,String apMac);
}
