/*
 * Turns off the channel limit on every stored wireless setting as an upgrade step. init pulls the
 * WirelessSettingRepository bean from the web application context. execute then loads the settings
 * stored under key "wireless", clears the flag on each in memory and writes the whole list back in
 * one save call.
 */
package com.elranex.eap.monitor.compatibility.v310;

import com.elranex.eap.domain.globalsetting.Wireless;
import com.elranex.eap.monitor.compatibility.CompatContext;
import com.elranex.eap.monitor.compatibility.UpgradeTask;
import com.elranex.eap.monitor.globalsetting.repo.WirelessSettingRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;

import org.apache.shiro.util.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelLimitCompatible extends UpgradeTask {

    private static final Logger log = LoggerFactory.getLogger(LogSettingCompatible.class);
    private WirelessSettingRepository wirelessSettingRepository;

    public ChannelLimitCompatible(CompatContext context) {
        super(context);
    }

    @Override
    protected void init() {
        wirelessSettingRepository = WebApplicationContextHolder.getWebApplicationContext().getBean(WirelessSettingRepository.class);
    }

    @Override
    public void execute() {
        log.info("ChannelLimitCompatibleV310...");

        List<Wireless> wirelessList = wirelessSettingRepository.findByKey("wireless");
        // A null or empty result means there is nothing to migrate, so the method returns without
        // calling save.
        if (CollectionUtils.isEmpty(wirelessList)) {
            return;
        }
        for (Wireless wireless : wirelessList) {
            wireless.setChannelLimitEnable(false);
        }
        wirelessSettingRepository.save(wirelessList);
    }
}
