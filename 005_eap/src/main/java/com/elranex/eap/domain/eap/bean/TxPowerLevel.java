/*
 * Names the transmit power presets, each carrying the integer code that getLevel returns.
 */
package com.elranex.eap.domain.eap.bean;

public enum TxPowerLevel{
	LOW(0), MEDIUM(1), HIGH(2), CUSTOM(3);
	
	private int level;

	public int getLevel() {
		return level;
	}

	private TxPowerLevel(int level) {
		this.level = level;
	}
}
