/*
 * Declares two LAN port operations on an Ap: one returns a list of LanPortSetting built for that
 * Ap, and the other returns nothing.
 */
package com.elranex.eap.monitor.monitor.service;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.bean.LanPortSetting;

import java.util.List;

public interface ApLanPortService {
    List<LanPortSetting> buildDefaultLanPortSettings(Ap ap);
    void upgradeLanPortSettings(Ap ap);
}
