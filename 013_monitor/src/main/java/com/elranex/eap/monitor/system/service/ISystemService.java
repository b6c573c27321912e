/*
 * Reads and saves the system's Stat record.
 */
package com.elranex.eap.monitor.system.service;

import com.elranex.eap.domain.system.Stat;

public interface ISystemService {

	Stat getSystemStat();

	void saveSystemStat(Stat systemStat);
}
