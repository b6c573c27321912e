/*
 * Callable that finishes a pending upgrade when no caller does so in time. It proceeds only if the
 * service is in WAITING_UPGRADING. In that case it waits up to 10 s on stateLock, and if the state
 * is still WAITING_UPGRADING afterwards it calls cloudKeyUpgrade(false) itself. Any other starting
 * state ends the task at once. An interrupted wait is logged and ends the task without upgrading.
 * It always returns null.
 */
package com.elranex.eap.monitor.cloudkey.service.impl;

import java.util.concurrent.Callable;

/**
 * 等待升级状态超时后自动升级
 * 
 */
class UpgradeMaintenanceTask implements Callable<Void>
{
    private static final long MAINTENANCE_WAIT_MS = 10 * 1000L;

    final CloudKeyServiceImpl service;

    UpgradeMaintenanceTask(CloudKeyServiceImpl service)
    {
        this.service = service;
    }

    @Override
    public Void call() throws Exception
    {
        CloudKeyServiceImpl.LOG.debug("Upgrade maintenance task is started.");
        try
        {
            UpgradeState upgradeStateLocalCopy = null;
            synchronized (service.stateLock)
            {
                CloudKeyServiceImpl.LOG.debug("Current upgrade status is {}.", service.upgradeState);
                // The state is checked under the lock so it cannot change between this test and
                // the wait.
                switch (service.upgradeState)
                {
                    case WAITING_UPGRADING:
                        break;
                    default:
                        // 不在等待升级状态，直接退出
                        return (null);
                }
                long maintenanceCheckWaitMs = MAINTENANCE_WAIT_MS;
                // wait releases stateLock while sleeping so other threads can move the state on. A
                // notify or a spurious wakeup can end it before 10 s, and the snapshot below then
                // decides.
                service.stateLock.wait(maintenanceCheckWaitMs);
                // The upgrade decision uses this snapshot taken under the lock; the upgrade call
                // itself is made after the lock is released.
                upgradeStateLocalCopy = service.upgradeState;
            }

            if (upgradeStateLocalCopy.equals(UpgradeState.WAITING_UPGRADING))
            {
                // 等待10s以后，还是WAITING_UPGRADING的状态，说明没有人再调用升级接口，主动升级一下
                CloudKeyServiceImpl.LOG.debug("Automatically upgrade by maintenance task.");
                service.cloudKeyUpgrade(false);
            }
        }
        catch (InterruptedException ie)
        {
            CloudKeyServiceImpl.LOG.debug(ie.toString(), ie);
        }

        CloudKeyServiceImpl.LOG.debug("Upgrade maintenance task is ended.");
        return (null);
    }
}
