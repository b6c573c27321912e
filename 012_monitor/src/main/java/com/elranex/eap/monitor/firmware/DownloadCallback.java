package com.elranex.eap.monitor.firmware;

/**
 * Progress of one firmware download: start, then either success with the local file path or
 * failure with a message and its cause (which may be null).
 */
public interface DownloadCallback {

    void onDownloadStart();

    void onDownloadSuccess(String localPath);

    /**
     * Implementations must check throwable for null before using it.
     */
    void onDownloadFailure(String errorMessage, Throwable throwable);
}
