/*
 * Lists the three record states: PENDING, SENDING and BACKUP.
 */
package com.elranex.eap.monitor.record;

public enum RecordStatus {
	PENDING,SENDING,BACKUP;
}
