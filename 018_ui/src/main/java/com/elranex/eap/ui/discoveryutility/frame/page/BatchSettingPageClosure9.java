package com.elranex.eap.ui.discoveryutility.frame.page;

import com.elranex.eap.ui.discoveryutility.model.APModel;

/**
 * Runnable that starts adoption of one AP with the given credentials and inform address,
 * delegating to the owning page so the work can run off the caller's thread.
 */
class BatchSettingPageClosure9 implements Runnable {
    final APModel ap;
    final String username;
    final String password;
    final String informIp;
    final BatchSettingPage page;

    BatchSettingPageClosure9(BatchSettingPage page, APModel ap, String username, String password, String informIp) {
        this.page = page;
        this.ap = ap;
        this.username = username;
        this.password = password;
        this.informIp = informIp;
    }

    @Override
    public void run() {
        this.page.logger.debug("start to adopt mac: " + this.ap.getMac());
        BatchSettingPage.access$1100(this.page, this.ap.getMac(), this.ap.getIp(), this.username, this.password, this.informIp);
    }
}
