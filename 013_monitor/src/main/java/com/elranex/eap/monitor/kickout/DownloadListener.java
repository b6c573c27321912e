package com.elranex.eap.monitor.kickout;

/**
 * Callbacks of a FirmwareDownloader: ready before the transfer starts, then success with the MD5
 * (hex) of the whole file, or failed with the cause.
 */
public interface DownloadListener {

    void ready();

    void success(String md5);

    void failed(String md5, Throwable failCause);
}
