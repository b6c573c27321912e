/*
 * Carries the time-settings form: a zone id, a manual date and time, two NTP servers, and
 * daylight-saving rules in a predefined, recurring or date mode, with getters, setters and a
 * toString over every field. Bean Validation annotations hold the checks, and they act only when
 * the bean is validated. Each of these constraints lets a null value pass, so a field left unset
 * is never rejected by them. The date string only has its shape checked: four digits, a slash, one
 * or two digits, a slash, one or two digits, as in 2024/3/15.
 */
package com.elranex.eap.web.monitor.globalsetting.pageinfo;

import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Range;

public class TimeSettingInfo {
	
	//timezone id:eg.0/1/2/3/4...
	private Integer timeZone;
	// Time&Date: yyyy/M/d
	@Pattern(regexp = "[0-9]{4}/[0-9]{1,2}/[0-9]{1,2}", message = "Format of Date is illegal.")
	private String date;
	/**
	 * Each part of the manual time has its own range check, so timeH=24 fails with this message
	 * while timeH=null passes.
	 */
	@Range(min = 0, max = 23, message = "Value of Time Hour is from 0 to 23.")
	private Integer timeH;
	@Range(min = 0, max = 59, message = "Value of Time Minute is from 0 to 59.")
	private Integer timeM;
	@Range(min = 0, max = 59, message = "Value of Time Second is from 0 to 59.")
	private Integer timeS;
	// ntp server: empty, ipv4 or domain
	@Pattern(regexp="^$|"
			+ "\\b((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\."
			+ "((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\."
			+ "((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\."
			+ "((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\b|"
			+ "(http://|ftp://|https://|www){0,1}[^\u4e00-\u9fa5\\s]*?\\.(com|net|cn|me|tw|fr)[^\u4e00-\u9fa5\\s]*", message = "Format of NTF SERVER I is not correct.")
	private String ntpServerI;
	@Pattern(regexp="^$|"
			+ "\\b((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\."
			+ "((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\."
			+ "((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\."
			+ "((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\b|"
			+ "(http://|ftp://|https://|www){0,1}[^\u4e00-\u9fa5\\s]*?\\.(com|net|cn|me|tw|fr)[^\u4e00-\u9fa5\\s]*", message = "Format of NTF SERVER II is not correct.")
	private String ntpServerII;
	// day light
	private Boolean dayLightSavingEnable;
	/**
	 * The match covers the whole string, so only the exact words predefined, recurring or date
	 * pass; Recurring fails because the match is case-sensitive.
	 */
	@Pattern(regexp = "predefined|recurring|date", message = "Value of Mode is illegal.")
	private String mode;
	/**
	 * Defaults to 0, the lowest value the range allows, so a form that omits this field still
	 * validates.
	 */
	@Range(min = 0, max = 3, message = "Value of Predefine Country is from 0 to 3.")
	private Integer predefineCountry=0;
	/**
	 * Both offsets default to 60, which lies inside the 1–180 range; 0 or 181 would be rejected.
	 */
	@Range(min = 1, max = 180, message = "Value of Time Offset is from 1 to 180.")
	private Integer timeOffsetRec=60;
	@Range(min = 1, max = 180, message = "Value of Time Offset is from 1 to 180.")
	private Integer timeOffsetDate=60;
	private String countRecS;
	private String weekRecS;
	private String monthRecS;
	@Range(min = 0, max = 23, message = "Value of Start is illegal.")
	private Integer hourRecS;
	@Range(min = 0, max = 59, message = "Value of Start is illegal.")
	private Integer minRecS;
	private String countRecE;
	private String weekRecE;
	private String monthRecE;
	@Range(min = 0, max = 23, message = "Value of End is illegal.")
	private Integer hourRecE;
	@Range(min = 0, max = 59, message = "Value of End is illegal.")
	private Integer minRecE;
	/**
	 * Year and month of the date-mode start and end are unchecked strings; day, hour and minute
	 * are two-digit strings matched by the patterns below.
	 */
	private String yearDateS;
	private String monthDateS;
	/**
	 * Accepts the empty string or exactly two digits from 00 to 31, so 05 and 31 pass while 5 and
	 * 32 fail; 00 also matches because [0-2][0-9] allows it.
	 */
	@Pattern(regexp = "^$|[0-2]{1}[0-9]|3[0-1]{1}", message = "Value of Start is illegal.")
	private String dayDateS;
	/**
	 * Empty, or two digits from 00 to 23, so nine o'clock must arrive as 09, not 9.
	 */
	@Pattern(regexp = "^$|[0-1]{1}[0-9]|2[0-3]", message = "Value of Start is illegal.")
	private String hourDateS;
	/**
	 * Empty, or two digits from 00 to 59.
	 */
	@Pattern(regexp = "^$|[0-5]{1}[0-9]", message = "Value of Start is illegal.")
	private String minDateS;
	private String yearDateE;
	private String monthDateE;
	/**
	 * The end day, hour and minute use the same patterns as the start fields above; only the
	 * messages differ.
	 */
	@Pattern(regexp = "^$|[0-2]{1}[0-9]|3[0-1]{1}", message = "Value of End2 is illegal.")
	private String dayDateE;
	@Pattern(regexp = "^$|[0-1]{1}[0-9]|2[0-3]", message = "Value of End3 is illegal.")
	private String hourDateE;
	@Pattern(regexp = "^$|[0-5]{1}[0-9]", message = "Value of End4 is illegal.")
	private String minDateE;
	public Integer getTimeZone() {
		return timeZone;
	}
	public void setTimeZone(Integer timeZone) {
		this.timeZone = timeZone;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public Integer getTimeH() {
		return timeH;
	}
	public void setTimeH(Integer timeH) {
		this.timeH = timeH;
	}
	public Integer getTimeM() {
		return timeM;
	}
	public void setTimeM(Integer timeM) {
		this.timeM = timeM;
	}
	public Integer getTimeS() {
		return timeS;
	}
	public void setTimeS(Integer timeS) {
		this.timeS = timeS;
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

	public Boolean getDayLightSavingEnable() {
		return dayLightSavingEnable;
	}
	public void setDayLightSavingEnable(Boolean dayLightSavingEnable) {
		this.dayLightSavingEnable = dayLightSavingEnable;
	}

	public String getMode() {
		return mode;
	}
	public void setMode(String mode) {
		this.mode = mode;
	}
	public Integer getPredefineCountry() {
		return predefineCountry;
	}
	public void setPredefineCountry(Integer predefineCountry) {
		this.predefineCountry = predefineCountry;
	}
	public Integer getTimeOffsetRec() {
		return timeOffsetRec;
	}
	public void setTimeOffsetRec(Integer timeOffsetRec) {
		this.timeOffsetRec = timeOffsetRec;
	}
	public Integer getTimeOffsetDate() {
		return timeOffsetDate;
	}
	public void setTimeOffsetDate(Integer timeOffsetDate) {
		this.timeOffsetDate = timeOffsetDate;
	}
	public String getCountRecS() {
		return countRecS;
	}
	public void setCountRecS(String countRecS) {
		this.countRecS = countRecS;
	}
	public String getWeekRecS() {
		return weekRecS;
	}
	public void setWeekRecS(String weekRecS) {
		this.weekRecS = weekRecS;
	}
	public String getMonthRecS() {
		return monthRecS;
	}
	public void setMonthRecS(String monthRecS) {
		this.monthRecS = monthRecS;
	}
	public Integer getHourRecS() {
		return hourRecS;
	}
	public void setHourRecS(Integer hourRecS) {
		this.hourRecS = hourRecS;
	}
	public Integer getMinRecS() {
		return minRecS;
	}
	public void setMinRecS(Integer minRecS) {
		this.minRecS = minRecS;
	}
	public String getCountRecE() {
		return countRecE;
	}
	public void setCountRecE(String countRecE) {
		this.countRecE = countRecE;
	}
	public String getWeekRecE() {
		return weekRecE;
	}
	public void setWeekRecE(String weekRecE) {
		this.weekRecE = weekRecE;
	}
	public String getMonthRecE() {
		return monthRecE;
	}
	public void setMonthRecE(String monthRecE) {
		this.monthRecE = monthRecE;
	}
	public Integer getHourRecE() {
		return hourRecE;
	}
	public void setHourRecE(Integer hourRecE) {
		this.hourRecE = hourRecE;
	}
	public Integer getMinRecE() {
		return minRecE;
	}
	public void setMinRecE(Integer minRecE) {
		this.minRecE = minRecE;
	}
	public String getYearDateS() {
		return yearDateS;
	}
	public void setYearDateS(String yearDateS) {
		this.yearDateS = yearDateS;
	}
	public String getMonthDateS() {
		return monthDateS;
	}
	public void setMonthDateS(String monthDateS) {
		this.monthDateS = monthDateS;
	}
	public String getDayDateS() {
		return dayDateS;
	}
	public void setDayDateS(String dayDateS) {
		this.dayDateS = dayDateS;
	}
	public String getHourDateS() {
		return hourDateS;
	}
	public void setHourDateS(String hourDateS) {
		this.hourDateS = hourDateS;
	}
	public String getMinDateS() {
		return minDateS;
	}
	public void setMinDateS(String minDateS) {
		this.minDateS = minDateS;
	}
	public String getYearDateE() {
		return yearDateE;
	}
	public void setYearDateE(String yearDateE) {
		this.yearDateE = yearDateE;
	}
	public String getMonthDateE() {
		return monthDateE;
	}
	public void setMonthDateE(String monthDateE) {
		this.monthDateE = monthDateE;
	}
	public String getDayDateE() {
		return dayDateE;
	}
	public void setDayDateE(String dayDateE) {
		this.dayDateE = dayDateE;
	}
	public String getHourDateE() {
		return hourDateE;
	}
	public void setHourDateE(String hourDateE) {
		this.hourDateE = hourDateE;
	}
	public String getMinDateE() {
		return minDateE;
	}
	public void setMinDateE(String minDateE) {
		this.minDateE = minDateE;
	}
	/**
	 * Lists every field in declaration order and prints null for unset ones, including the
	 * validated strings.
	 */
	@Override
	public String toString() {
		return "TimeSettingInfo [timeZone=" + timeZone + ", date=" + date
				+ ", timeH=" + timeH + ", timeM=" + timeM + ", timeS="
				+ timeS + ", ntpServerI=" + ntpServerI + ", ntpServerII="
				+ ntpServerII + ", dayLightSavingEnable="
				+ dayLightSavingEnable + ", mode=" + mode
				+ ", predefineCountry=" + predefineCountry + ", timeOffsetRec="
				+ timeOffsetRec + ", timeOffsetDate=" + timeOffsetDate
				+ ", countRecS=" + countRecS + ", weekRecS=" + weekRecS
				+ ", monthRecS=" + monthRecS + ", hourRecS=" + hourRecS
				+ ", minRecS=" + minRecS + ", countRecE=" + countRecE
				+ ", weekRecE=" + weekRecE + ", monthRecE=" + monthRecE
				+ ", hourRecE=" + hourRecE + ", minRecE=" + minRecE
				+ ", yearDateS=" + yearDateS + ", monthDateS=" + monthDateS
				+ ", dayDateS=" + dayDateS + ", hourDateS=" + hourDateS
				+ ", minDateS=" + minDateS + ", yearDateE=" + yearDateE
				+ ", monthDateE=" + monthDateE + ", dayDateE=" + dayDateE
				+ ", hourDateE=" + hourDateE + ", minDateE=" + minDateE + "]";
	}
}
