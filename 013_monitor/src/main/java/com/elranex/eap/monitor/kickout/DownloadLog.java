package com.elranex.eap.monitor.kickout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logger shared by the firmware download classes of this package.
 */
final class DownloadLog {

    /**
     * Named after FirmwareDownloader, so every class using it logs under that one name.
     */
    static final Logger logger = LoggerFactory.getLogger(FirmwareDownloader.class);

    private DownloadLog() {
    }
}
