/*
 * Marks an HTTP response the download cannot use; when it arrives as the cause of the future's
 * ExecutionException, FirmwareDownloader deletes the partially written file.
 */
package com.elranex.eap.monitor.kickout;

import org.apache.http.HttpException;

class DownloadResponseException extends HttpException {

    /** The serialVersionUID */
    private static final long serialVersionUID = 8108501309853633171L;

    public DownloadResponseException(FirmwareDownloader downloader) {
        super();
        this.downloader = downloader;
    }

    public DownloadResponseException(FirmwareDownloader downloader, final String message) {
        super(message);
        this.downloader = downloader;
    }

    public DownloadResponseException(FirmwareDownloader downloader, final String message, final Throwable ex) {
        super(message);
        this.downloader = downloader;
        // The cause is attached with initCause after the message-only super call.
        initCause(ex);
    }
    final FirmwareDownloader downloader;
}
