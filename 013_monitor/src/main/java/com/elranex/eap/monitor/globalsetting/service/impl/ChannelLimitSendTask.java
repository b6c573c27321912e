/*
 * Runnable that pushes one site's channel-limit enable flag from the given Wireless setting, with
 * the refresh flag, through the outer service's apService batch send. Any exception is logged
 * through the outer service's logger, so a failure never escapes the thread that runs the task.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

import com.elranex.eap.domain.globalsetting.Wireless;

class ChannelLimitSendTask implements Runnable {
        final String siteName;
        final Wireless wireless;
        final Boolean refresh;
        final GlobalSettingService outerService;

        ChannelLimitSendTask(GlobalSettingService globalSettingService, String siteName, Wireless wireless, Boolean refresh) {
            this.outerService = globalSettingService;
            this.siteName = siteName;
            this.wireless = wireless;
            this.refresh = refresh;
        }

        @Override
        public void run() {
            try {
                outerService.apService.batchSendChannelLimit(this.siteName, this.wireless.getChannelLimitEnable(), this.refresh);
            } catch (Exception ex) {
                GlobalSettingService.logger.error(ex.toString(), ex);
            }
        }
    }
