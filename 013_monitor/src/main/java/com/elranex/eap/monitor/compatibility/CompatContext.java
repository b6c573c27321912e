package com.elranex.eap.monitor.compatibility;

/**
 * Why the compatibility steps run: at start-up over the installed database, or over a database
 * just restored from a backup.
 */
public enum CompatContext {
    /**
     * Install also runs the steps that create default data; Restore skips them.
     */
    Install,
    Restore
}
