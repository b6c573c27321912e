/*
 * Builds the list of migration tasks for a run mode.
 */
package com.elranex.eap.monitor.compatibility.upgrade;

import com.elranex.eap.monitor.compatibility.Migration;
import com.elranex.eap.monitor.compatibility.RunMode;
import com.elranex.eap.monitor.compatibility.upgrade.task.ApModelUpgradeTask;
import com.elranex.eap.monitor.compatibility.upgrade.task.CsSettingUpgradeTask;
import com.elranex.eap.monitor.compatibility.upgrade.task.MapUpgradeTask;
import com.elranex.eap.monitor.compatibility.upgrade.task.PortalUpgradeTask;

import java.util.ArrayList;
import java.util.List;

public class UpgradeTaskFactory {
    public static List<Migration> createTasks(RunMode runMode) {
        List<Migration> tasks = new ArrayList<>();
        // Any mode other than Install or Restore gets an empty list, and runMode must not be null.
        // Otherwise four tasks are returned in this fixed order, each built with the same mode.
        if (!runMode.equals(RunMode.Install) && !runMode.equals(RunMode.Restore))
            return tasks;

        tasks.add(new MapUpgradeTask(runMode));

        tasks.add(new CsSettingUpgradeTask(runMode));

        tasks.add(new PortalUpgradeTask(runMode));

        tasks.add(new ApModelUpgradeTask(runMode));

        return tasks;
    }
}
