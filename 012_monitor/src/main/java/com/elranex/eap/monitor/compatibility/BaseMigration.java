/*
 * Stores a migration's run mode and calls the subclass init hook from the constructor.
 */
package com.elranex.eap.monitor.compatibility;

public abstract class BaseMigration implements Migration {

    private RunMode mode;

    public BaseMigration(RunMode mode) {
        this.mode = mode;
        // Runs before subclass field initializers.
        init();
    }

    protected abstract void init();

    public RunMode getMode() {
        return mode;
    }

}
