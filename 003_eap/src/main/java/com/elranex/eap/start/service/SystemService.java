/*
 * Contract for reading and saving the stored system status record.
 */
package com.elranex.eap.start.service;

import com.elranex.eap.domain.system.Stat;

public interface SystemService {

    Stat getSystemStat();

    void saveSystemStat(Stat stat);
}
