package com.elranex.eap.util.restore;

/**
 * Progress of a restore as reported to the UI. The restore trackers build it in one of two
 * forms: counters (finished flag, current, complete, fail, total) or a status (status code,
 * restored count, total, stable flag); the fields of the form not used keep their defaults.
 */
public class RestoreResult {
    private boolean finished;
    private int current;
    private int complete;
    private int fail;
    private int total;
    private int status;
    private boolean stable;

    public RestoreResult() {
    }

    /**
     * Counter form. status stays 0 and stable stays false, so a reader must know which form it was
     * given.
     */
    public RestoreResult(boolean finished, int current, int complete, int fail, int total) {
        this.finished = finished;
        this.current = current;
        this.complete = complete;
        this.fail = fail;
        this.total = total;
    }

    /**
     * Status form. Here current holds the restored count, while finished, complete and fail stay
     * at false and 0.
     */
    public RestoreResult(int status, int current, int total, boolean stable) {
        this.status = status;
        this.current = current;
        this.total = total;
        this.stable = stable;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * Shared by both forms: it is a position in the counter form and the restored count in the
     * status form.
     */
    public int getCurrent() {
        return current;
    }

    public void setCurrent(int current) {
        this.current = current;
    }

    public int getComplete() {
        return complete;
    }

    public void setComplete(int complete) {
        this.complete = complete;
    }

    public int getFail() {
        return fail;
    }

    public void setFail(int fail) {
        this.fail = fail;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isStable() {
        return stable;
    }

    public void setStable(boolean stable) {
        this.stable = stable;
    }
}
