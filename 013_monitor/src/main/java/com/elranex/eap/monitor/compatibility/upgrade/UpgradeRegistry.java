/*
 * Builds six lists of compatibility steps. Each step in a list is constructed with the caller's
 * context, and a list holds steps only when that context is Install or Restore. Each method
 * returns a new mutable list on every call, so callers get new step objects each time and nothing
 * is shared between calls. The order of steps inside a list is the order they are added here. The
 * order in which the groups run is left to the caller.
 */
package com.elranex.eap.monitor.compatibility.upgrade;

import com.elranex.eap.monitor.compatibility.CompatContext;
import com.elranex.eap.monitor.compatibility.CompatibilityStep;
import com.elranex.eap.monitor.compatibility.cleanup.noop.NoopCleanup;
import com.elranex.eap.monitor.compatibility.cleanup.repo.NeighborListCleanup;
import com.elranex.eap.monitor.compatibility.cleanup.repo.RecordCleanup;
import com.elranex.eap.monitor.compatibility.cleanup.site.LocalUserCleanup;
import com.elranex.eap.monitor.compatibility.cleanup.site.VoucherCleanup;
import com.elranex.eap.monitor.compatibility.cleanup.stale.ClientStatCleanup;
import com.elranex.eap.monitor.compatibility.cleanup.stale.GuestStatCleanup;
import com.elranex.eap.monitor.compatibility.cleanup.stale.PictureCleanup;
import com.elranex.eap.monitor.compatibility.upgrade.v27to30.ApUpgrade;
import com.elranex.eap.monitor.compatibility.upgrade.v27to30.ControllerNameUpgrade;
import com.elranex.eap.monitor.compatibility.upgrade.v27to30.MapUpgrade;
import com.elranex.eap.monitor.compatibility.upgrade.v27to30.PortalUpgrade;
import com.elranex.eap.monitor.compatibility.v310.ChannelLimitCompatible;
import com.elranex.eap.monitor.compatibility.v310.GuestSettingCompatible;
import com.elranex.eap.monitor.compatibility.v310.LedStatusCompatible;
import com.elranex.eap.monitor.compatibility.v310.LogAlertCleanCompatible;
import com.elranex.eap.monitor.compatibility.v310.LogSettingCompatible;
import com.elranex.eap.monitor.compatibility.v310.MeshSettingCompatible;
import com.elranex.eap.monitor.compatibility.v310.PictureFileCompatible;
import com.elranex.eap.monitor.compatibility.v310.PortalSettingCompatible;
import com.elranex.eap.monitor.compatibility.v310.SsidSettingCompatible;
import com.elranex.eap.monitor.compatibility.v310.StatRADailyCompatible;
import com.elranex.eap.monitor.compatibility.v310.WlanGroupUpgrade;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static factory methods and no state, so any method can be called at any time and in
 * any order.
 */
public class UpgradeRegistry {

    /**
     * Returns the 2.7-to-3.0 upgrade steps: map, controller name, portal and then AP. Because
     * equals is called on the context itself, a null context throws NullPointerException rather
     * than producing an empty list.
     */
    public static List<CompatibilityStep> groupOneTasks(final CompatContext context) {
        List<CompatibilityStep> tasks = new ArrayList<CompatibilityStep>();
        // Every group uses the same Install-or-Restore test. Any other CompatContext value yields
        // an empty list, never null, so callers can iterate the result without a null check.
        if (context.equals(CompatContext.Install) || context.equals(CompatContext.Restore)) {
            tasks.add(new MapUpgrade(context));
            tasks.add(new ControllerNameUpgrade(context));
            tasks.add(new PortalUpgrade(context));
            tasks.add(new ApUpgrade(context));
        }
        return tasks;
    }

    /**
     * Returns the eleven steps from the v310 package, with the SSID settings step first and the
     * mesh settings step last.
     */
    public static List<CompatibilityStep> groupTwoTasks(final CompatContext context) {
        List<CompatibilityStep> tasks = new ArrayList<CompatibilityStep>();
        if (context.equals(CompatContext.Install) || context.equals(CompatContext.Restore)) {
            tasks.add(new SsidSettingCompatible(context));
            tasks.add(new WlanGroupUpgrade(context));
            tasks.add(new GuestSettingCompatible(context));
            tasks.add(new PortalSettingCompatible(context));
            tasks.add(new LogAlertCleanCompatible(context));
            tasks.add(new LogSettingCompatible(context));
            tasks.add(new StatRADailyCompatible(context));
            tasks.add(new LedStatusCompatible(context));
            tasks.add(new PictureFileCompatible(context));
            tasks.add(new ChannelLimitCompatible(context));
            tasks.add(new MeshSettingCompatible(context));
        }
        return tasks;
    }

    /**
     * Returns the client-statistics, guest-statistics and picture steps, in that order.
     */
    public static List<CompatibilityStep> groupThreeTasks(final CompatContext context) {
        List<CompatibilityStep> tasks = new ArrayList<CompatibilityStep>();
        if (context.equals(CompatContext.Install) || context.equals(CompatContext.Restore)) {
            tasks.add(new ClientStatCleanup(context));
            tasks.add(new GuestStatCleanup(context));
            tasks.add(new PictureCleanup(context));
        }
        return tasks;
    }

    /**
     * Returns a list holding just the one step from the noop package for Install or Restore.
     */
    public static List<CompatibilityStep> groupFourTasks(final CompatContext context) {
        List<CompatibilityStep> tasks = new ArrayList<CompatibilityStep>();
        if (context.equals(CompatContext.Install) || context.equals(CompatContext.Restore)) {
            tasks.add(new NoopCleanup(context));
        }
        return tasks;
    }

    /**
     * Returns the record step followed by the neighbor-list step.
     */
    public static List<CompatibilityStep> groupFiveTasks(final CompatContext context) {
        List<CompatibilityStep> tasks = new ArrayList<CompatibilityStep>();
        if (context.equals(CompatContext.Install) || context.equals(CompatContext.Restore)) {
            tasks.add(new RecordCleanup(context));
            tasks.add(new NeighborListCleanup(context));
        }
        return tasks;
    }

    public static List<CompatibilityStep> groupSixTasks(final CompatContext context) {
        // An initial capacity of 2 matches the two steps added below. The capacity is only a
        // sizing hint and does not cap the list.
        List<CompatibilityStep> tasks = new ArrayList<CompatibilityStep>(2);
        if (context.equals(CompatContext.Install) || context.equals(CompatContext.Restore)) {
            tasks.add(new VoucherCleanup(context));
            tasks.add(new LocalUserCleanup(context));
        }
        return tasks;
    }

}
