package com.elranex.eap.util.restore;

/**
 * State of the backup as reported to the UI: status (0 idle, 1 active) and progress in percent.
 */
public class BackupResult {
    private int status;
    private int progress;

    /**
     * Gives status 0 and progress 0, which is the idle state.
     */
    public BackupResult() {
    }

    public BackupResult(int status, int progress) {
        this.status = status;
        this.progress = progress;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
