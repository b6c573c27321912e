/*
 * A single compatibility action, run through dbCompatible.
 */
package com.elranex.eap.monitor.compatibility;

public interface CompatibleCommand {

    void dbCompatible();

}
