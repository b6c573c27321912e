/*
 * Drives the static BackupManager: start a backup of 4, report 2 finished, try a second start,
 * then read the progress.
 */
package com.elranex.eap.util.restore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A refused start leaves the running backup's progress as it was. */
public class BackupManagerTest {

    @Test
    public void aRefusedStartKeepsTheRunningBackupsProgress() {
        assertTrue(BackupManager.startBackup(4));
        try {
            BackupManager.addFinished(BackupManager.TYPE_PRIMARY, 2);
            assertFalse(BackupManager.startBackup(4));
            // 2 of the 4 finished gives 50; a second start that reset the counters would change
            // it.
            assertEquals(50, BackupManager.getBackupResult().getProgress());
        } finally {
            // The manager's state is static, so the backup is stopped even when an assertion
            // fails.
            BackupManager.stopBackup();
        }
    }
}
