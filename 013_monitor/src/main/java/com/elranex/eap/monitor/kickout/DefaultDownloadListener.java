/*
 * Fallback listener that FirmwareDownloader installs when given null; each callback only writes a
 * debug line, so the MD5 and failure cause passed to success or failed are discarded.
 */
package com.elranex.eap.monitor.kickout;

class DefaultDownloadListener implements DownloadListener {
    DefaultDownloadListener(FirmwareDownloader downloader) {
        this.downloader = downloader;
    }
    final FirmwareDownloader downloader;
    @Override
    public void ready() {
        DownloadLog.logger.debug("failed: Default implementation.");
    }
    @Override
    public void success(String md5) {
        DownloadLog.logger.debug("success: Default implementation.");
    }
    @Override
    public void failed(String md5, Throwable failCause) {
        DownloadLog.logger.debug("failed: Default implementation.");
    }
}
