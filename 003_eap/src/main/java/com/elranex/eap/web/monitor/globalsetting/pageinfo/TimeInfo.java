/*
 * Holds the current clock state for display: a java.util TimeZone, a Date and two NTP server
 * strings, each with a plain getter and setter. toString joins all four fields and prints null for
 * any field that is unset.
 */
package com.elranex.eap.web.monitor.globalsetting.pageinfo;

import java.util.Date;
import java.util.TimeZone;

public class TimeInfo {
	
	/**
	 * Kept as a TimeZone object, unlike the integer zone id that TimeSettingInfo carries.
	 */
	private TimeZone timeZone;
	private Date dateTime;
	private String ntpServerI;
	private String ntpServerII;
	
	
	public TimeZone getTimeZone() {
		return timeZone;
	}
	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}
	public Date getDateTime() {
		return dateTime;
	}
	public void setDateTime(Date dateTime) {
		this.dateTime = dateTime;
	}
	public String getNtpServerI() {
		return ntpServerI;
	}
	public void setNtpServerI(String ntpServerI) {
		this.ntpServerI = ntpServerI;
	}
	public String getNtpServerII() {
		return ntpServerII;
	}
	public void setNtpServerII(String ntpServerII) {
		this.ntpServerII = ntpServerII;
	}
	@Override
	public String toString() {
		return "TimeInfo [timeZone=" + timeZone + ", dateTime="
				+ dateTime + ", ntpServerI=" + ntpServerI + ", ntpServerII="
				+ ntpServerII + "]";
	}
	
}
