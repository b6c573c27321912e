/*
 * Upgrade task whose init and execute are both empty, so running it changes no database or
 * application state.
 */
package com.elranex.eap.monitor.compatibility.cleanup.noop;

import com.elranex.eap.monitor.compatibility.CompatContext;
import com.elranex.eap.monitor.compatibility.UpgradeTask;

public class NoopCleanup extends UpgradeTask {

    public NoopCleanup(CompatContext context) {
        super(context);
    }

    @Override
    protected void init() {
    }

    @Override
    public void execute() {
    }

}
