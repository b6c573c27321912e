/*
 * Holds a group of device settings (history retention, SSH port and switch, LED state, and the
 * management VLAN switch and id) as a mutable bean with one getter and one setter per field. Every
 * field is a wrapper type with no default, so each stays null until its setter is called.
 */
package com.elranex.eap.monitor.globalsetting.model;

public class MoreSettingsInfo {
	private Integer historyRetention;
	private Integer sshServerPort;
	private Boolean sshEnable;
	private Boolean ledOn;
	private Boolean managementVlanEnable;
	private Integer managementVlanId;
	
	public Integer getSshServerPort() {
		return sshServerPort;
	}
	public void setSshServerPort(Integer sshServerPort) {
		this.sshServerPort = sshServerPort;
	}
	public Boolean getSshEnable() {
		return sshEnable;
	}
	public void setSshEnable(Boolean sshEnable) {
		this.sshEnable = sshEnable;
	}
	public Boolean getLedOn() {
		return ledOn;
	}
	public void setLedOn(Boolean ledOn) {
		this.ledOn = ledOn;
	}
	/**
	 * Uses the is prefix but returns a Boolean wrapper, so it returns null when the value was
	 * never set.
	 */
	public Boolean isManagementVlanEnable() {
		return managementVlanEnable;
	}
	public void setManagementVlanEnable(Boolean managementVlanEnable) {
		this.managementVlanEnable = managementVlanEnable;
	}
	public Integer getManagementVlanId() {
		return managementVlanId;
	}
	public void setManagementVlanId(Integer managementVlanId) {
		this.managementVlanId = managementVlanId;
	}
	public Integer getHistoryRetention() {
		return historyRetention;
	}
	public void setHistoryRetention(Integer historyRetention) {
		this.historyRetention = historyRetention;
	}
	
}
