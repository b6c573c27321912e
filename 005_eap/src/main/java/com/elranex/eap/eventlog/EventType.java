/*
 * Catalogue of loggable events. Each constant pairs a printf-style message template with a module
 * (AP, Client or System), a severity level (Alert, Notice or Information) and a category (Status
 * or Operation). OmadaLogWriter copies these three strings straight into the stored record and
 * fills the template with the event's params through format. The number, order and kind of slots
 * in a template fix which params callers must pass.
 */
package com.elranex.eap.eventlog;

import java.util.Locale;

public enum EventType {
	//AP
	AP_DISCONNECTED("%s(%s, %s) disconnected from %s(%s connected, Up:%s, Down:%s)", "AP", "Alert", "Status"),
	/**
	 * One %s takes the AP name and the other takes its MAC, in that order.
	 */
	AP_UPGRADE_FAILED("%s(%s) upgrade failed", "AP", "Alert", "Operation"),
	AP_CONNECTED("%s(%s, %s) connected to %s(%s, %s)", "AP", "Notice", "Status"),
	AP_ADOPT_FAILED("%s(%s) adopted failed", "AP", "Notice", "Operation"),
	
	AP_UPGRADED("%s(%s) upgraded to %s successfully", "AP", "Notice", "Operation"),
	AP_REBOOTED("%s(%s) restarted", "AP", "Notice", "Operation"),
	AP_FORGOT("%s(%s) was forgotten", "AP", "Notice", "Operation"),
	AP_RESET("%s(%s) was reset", "AP", "Notice", "Operation"),
	AP_ISOLATED("%s(%s) isolated", "AP", "Notice", "Status"),
	/**
	 * LogEventRegistry supplies four params: name, MAC, ip and mask. For example ("AP-1", "m1",
	 * "ip1", "mask1") gives "AP-1(m1) changed LAN IP and mask to ip1/mask1".
	 */
	AP_IP_CHANGED("%s(%s) changed LAN IP and mask to %s/%s", "AP", "Notice", "Status"),
	/**
	 * %d needs an integer argument, and a String there throws IllegalFormatConversionException; %%
	 * prints a literal percent sign. For example (85, "AP-1", "m1") gives "High Memory usage(85%)
	 * of AP-1(m1)".
	 */
	AP_HIGH_MEMORY("High Memory usage(%d%%) of %s(%s)", "AP", "Alert", "Status"),
	AP_HIGH_CPU("High CPU usage(%d%%) of %s(%s)", "AP", "Alert", "Status"),
	/**
	 * Its two %s slots are filled with the AP's name and MAC by the LogEventRegistry handler.
	 */
	AP_RADAR_DETECTED("%s(%s) detected radar", "AP", "Alert", "Status"),
	
	//CLIENT
	CLIENT_DISCONNECTED("%s (%s) disconnected from SSID \"%s\" on %s(%s connected, Up:%s, Down:%s)", "Client", "Notice", "Operation"),
	/**
	 * The escaped quotes make the SSID appear inside double quotes in the log text.
	 */
	CLIENT_CONNECTED("%s (%s) connected to \"%s\" on %s", "Client", "Notice", "Operation"),
	CLIENT_BLOCKED("%s was blocked", "Client", "Notice", "Operation"),
	CLIENT_UNBLOCKED("%s was unblocked", "Client", "Notice", "Operation"),
	
	//Status
	CLIENT_PORTAL_AUTH_FAILED("%s authentication failed when connected to SSID \"%s\" on %s", "Client", "Notice", "Status"),
	CLIENT_PORTAL_SMS_AUTH_SUCCESS("%s authenticated with SMS to SSID \"%s\" on %s", "Client", "Notice", "Status"),
	CLIENT_PORTAL_RADIUS_AUTH_SUCCESS("%s authenticated with radius \"%s\" to SSID \"%s\" on %s", "Client", "Notice", "Status"),
	CLIENT_PORTAL_VOUCHER_AUTH_SUCCESS("%s authenticated with voucher [%s] to SSID \"%s\" on %s", "Client", "Notice", "Status"),
	CLIENT_PORTAL_FACEBOOK_AUTH_SUCCESS("%s authenticated with facebook to SSID \"%s\" on %s", "Client", "Notice", "Status"),
	CLIENT_PORTAL_LOCAL_USER_AUTH_SUCCESS("%s authenticated with local user \"%s\" to SSID \"%s\" on %s", "Client", "Notice", "Status"),
	
	//SYSTEM
	SYSTEM_RESTORE_FAILED("Failed to restore backup file %s", "System", "Alert", "Operation"),
	SYSTEM_BACKUP_FAILED("Backup to file %s failed", "System", "Alert", "Operation"),
	SYSTEM_AUTO_BACKUP_FAILED("Auto backup to file %s failed", "System", "Alert", "Status"),
	SYSTEM_FIRMWARE_UPGRADE_FAILED("Controller %s firmware upgrade failed", "System", "Alert", "Operation"),
	
	//Operation
	SYSTEM_USER_LOGIN_SUCCESS("%s(%s) logged in successfully", "System", "Information", "Operation"),
	SYSTEM_USER_CREATED("%s(%s) was created", "System", "Notice", "Operation"),
	SYSTEM_USER_DELETED("%s(%s) was deleted", "System", "Notice", "Operation"),
	SYSTEM_USER_ROLE_CHANGED("%s(%s) changed role to %s", "System", "Notice", "Operation"),
	SYSTEM_USER_LOGIN_FAILED("%s(%s) logged in failed", "System", "Notice", "Operation"),
	SYSTEM_REBOOTED("Controller %s rebooted", "System", "Notice", "Operation"),	
	SYSTEM_RESTORE_SUCCESS("Backup file %s restored successfully", "System", "Notice", "Operation"),
	SYSTEM_FIRMWARE_UPGRADED("Controller %s upgraded firmware from version %s to version %s successfully","System", "Notice", "Operation"),
	SYSTEM_RESET("Controller %s was reset", "System", "Notice", "Operation"),
	/**
	 * The template has no slots, so String.format ignores any params passed.
	 */
	SYSTEM_LOGS_CLEARED("All log be cleared", "System", "Notice", "Operation"),
	
	//Status
	SYSTEM_LOG_EMAIL_FAILED("Send logs of site:%s to %s failed","System", "Alert", "Status"),

	/**
	 * The last constant ends the list with a semicolon, so new constants must be added before it.
	 */
	SYSTEM_MIGRATE_AP("site \"%s\" and its %s APs are migrated to new controller %s", "System", "Notice", "Operation");
	
	/**
	 * Message text with positional format slots, read only by format.
	 */
	private String template;
	private String module;
	private String level;
	private String category;
	
	/**
	 * All four values are fixed per constant; no setters exist, so they never change at runtime.
	 */
	EventType(String template, String module, String level, String category) {
		this.template = template;
		this.module = module;
		this.level = level;
		this.category = category;
	}

	public String getModule() {
		return module;
	}

	public String getLevel() {
		return level;
	}

	public String getCategory() {
		return category;
	}

	public String format(Object... params) {
		// Locale.ROOT keeps number formatting independent of the server's default locale. Too few
		// params throws MissingFormatArgumentException, and extra params are ignored.
		return String.format(Locale.ROOT, template, params);
	}

}
