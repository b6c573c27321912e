/*
 * Single-method hook for starting an upgrade that a handler has arranged.
 */
package com.elranex.eap.monitor.cloud.cloudkey.handler;

interface UpgradeScheduler {

    void scheduleUpgrade();
}
