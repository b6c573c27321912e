/*
 * Contract for writing a backup to a stream and reporting success.
 */
package com.elranex.eap.monitor.backup;

import java.io.OutputStream;

public interface Backup {
    public boolean backup(OutputStream out);
}
