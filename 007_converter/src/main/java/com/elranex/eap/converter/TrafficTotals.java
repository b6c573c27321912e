package com.elranex.eap.converter;

/**
 * Download and upload byte totals summed over an AP's SSIDs.
 */
class TrafficTotals {
    private final long download;
    private final long upload;

    /**
     * Both totals are fixed at construction and cannot change afterwards.
     */
    TrafficTotals(long download, long upload) {
        this.download = download;
        this.upload = upload;
    }

    public long getDownload() {
        return download;
    }

    public long getUpload() {
        return upload;
    }
}
