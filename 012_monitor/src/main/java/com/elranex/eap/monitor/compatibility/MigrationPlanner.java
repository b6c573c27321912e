/*
 * Turns a stored data version and a run mode into the ordered list of migration tasks still to
 * apply. buildTasks asks VersionRegistry for the upgrade steps after that version, and
 * buildTasksFor maps each step to a helper that builds that step's tasks; the lists are joined in
 * step order. Helpers are named after the release a step starts from, so step V203ToV204 uses
 * v203Tasks. The mode decides which tasks a helper adds: early steps add some only for Install,
 * later ones accept both modes. No state is kept, and each call builds fresh task objects.
 */
package com.elranex.eap.monitor.compatibility;

import com.elranex.eap.monitor.compatibility.v203.PortalSettingMigration;
import com.elranex.eap.monitor.compatibility.v203.ApRssiMigration;
import com.elranex.eap.monitor.compatibility.v203.SsidRateLimitMigration;
import com.elranex.eap.monitor.compatibility.v203.ApTxPowerMigration;
import com.elranex.eap.monitor.compatibility.upgrade.access.AccessControlCompatibility;
import com.elranex.eap.monitor.compatibility.upgrade.site.SubnetSiteCompatibility;
import com.elranex.eap.monitor.compatibility.upgrade.site.SiteDataCompatibility;
import com.elranex.eap.monitor.compatibility.upgrade.site.DeviceDataCompatibility;
import com.elranex.eap.monitor.compatibility.upgrade.site.SiteCreationCompatibility;
import com.elranex.eap.monitor.compatibility.upgrade.site.WlanGroupCompatibility;
import com.elranex.eap.monitor.compatibility.repair.ApDeviceMiscFixer;
import com.elranex.eap.monitor.compatibility.repair.SsidIndexFixer;
import com.elranex.eap.monitor.compatibility.devicemisc.DeviceMiscPropertyFixer;
import com.elranex.eap.monitor.compatibility.defaults.VoucherGuestSiteFixer;
import com.elranex.eap.monitor.compatibility.sitesettings.SshVlanSettingFixer;
import com.elranex.eap.monitor.compatibility.apsettings.ApBindVlanFixer;
import com.elranex.eap.monitor.compatibility.apsettings.ApPowerFixer;
import com.elranex.eap.monitor.compatibility.dbupgrade.common.UserAccountSettingUpgrade;
import com.elranex.eap.monitor.compatibility.dbupgrade.common.ModelVersionUpgrade;
import com.elranex.eap.monitor.compatibility.dbupgrade.v251.PortalVoucherUpgrade;
import com.elranex.eap.monitor.compatibility.dbupgrade.v254.BindVlanUpgrade;
import com.elranex.eap.monitor.compatibility.dbupgrade.AdoptInfoUpgrade;
import com.elranex.eap.monitor.compatibility.dbupgrade.FreeAuthenticationUpgrade;
import com.elranex.eap.monitor.compatibility.dbupgrade.LanPortSettingUpgrade;
import com.elranex.eap.monitor.compatibility.dbupgrade.LogSettingUpgrade;
import com.elranex.eap.monitor.compatibility.dbupgrade.MacFormatUpgrade;
import com.elranex.eap.monitor.compatibility.dbupgrade.MailServerUpgrade;
import com.elranex.eap.monitor.compatibility.dbupgrade.PortalSettingUpgrade;
import com.elranex.eap.monitor.compatibility.dbupgrade.UserEmailUpgrade;
import com.elranex.eap.monitor.compatibility.dbupgrade.v261.ApModelVersionUpgrade;
import com.elranex.eap.monitor.compatibility.dbupgrade.v270.ApAdoptInfoUpgrade;
import com.elranex.eap.monitor.compatibility.dbupgrade.v270.LocalUserUpgrade;
import com.elranex.eap.monitor.compatibility.dbupgrade.v270.MeshSettingUpgrade;
import com.elranex.eap.monitor.compatibility.dbupgrade.v270.OperatorUpgrade;
import com.elranex.eap.monitor.compatibility.v270.PortalSettingUpgradeV270;
import com.elranex.eap.monitor.compatibility.dbupgrade.v270.RegionUpgrade;
import com.elranex.eap.monitor.compatibility.dbupgrade.v270.RoamingSettingUpgrade;
import com.elranex.eap.monitor.compatibility.upgrade.UpgradeTaskFactory;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class MigrationPlanner {

    private static Logger LOG = LoggerFactory.getLogger(MigrationPlanner.class);

    /**
     * Example: mode Restore and version "2.6.1" give steps V261ToV270 and V270ToV302, so the
     * result is the seven v261Tasks entries followed by whatever UpgradeTaskFactory returns for
     * Restore. An unknown version gives an empty list, and a null version gives every step from
     * V1ToV203 on.
     */
    public static List<Migration> buildTasks(RunMode mode, String version) {
        List<Migration> tasks = new ArrayList<>();
        // Steps come back in registry order, starting with the entry just after the matching
        // version.
        List<UpgradeStep> steps = VersionRegistry.getStepsAfter(version);
        // getStepsAfter as shown always returns a list, possibly empty, so this mainly skips the
        // loop when nothing remains.
        if(!CollectionUtils.isEmpty(steps)) {
            for (UpgradeStep step : steps) {
                // Tasks keep their step order, so callers see older-release migrations before
                // newer ones.
                tasks.addAll(buildTasksFor(mode, step));
            }
        }

        // Never null; empty when no step adds a task.
        return tasks;
    }

    /**
     * Each UpgradeStep constant has one branch here; a constant added without a branch would yield
     * no tasks for that step.
     */
    private static List<Migration> buildTasksFor(RunMode mode, UpgradeStep step) {
        List<Migration> tasks = new ArrayList<>();
        if (step.equals(UpgradeStep.V1ToV203)) {
            tasks.addAll(v1Tasks(mode));
        } else if(step.equals(UpgradeStep.V203ToV204)) {
            tasks.addAll(v203Tasks(mode));
        }else if (step.equals(UpgradeStep.V204ToV220)){
            tasks.addAll(v204Tasks(mode));
        }else if(step.equals(UpgradeStep.V220ToV230)) {
            tasks.addAll(v220Tasks(mode));
        }else if(step.equals(UpgradeStep.V230ToV240)) {
            tasks.addAll(v230Tasks(mode));
        } else if(step.equals(UpgradeStep.V242ToV244)) {
            tasks.addAll(v242Tasks(mode));
        } else if(step.equals(UpgradeStep.V244ToV245)) {
            tasks.addAll(v244Tasks(mode));
        }else if(step.equals(UpgradeStep.V245ToV247)) {
            tasks.addAll(v245Tasks(mode));
        }else if(step.equals(UpgradeStep.V247ToV248)) {
            tasks.addAll(v247Tasks(mode));
        }else if(step.equals(UpgradeStep.V248ToV251)) {
            tasks.addAll(v248Tasks(mode));
        }else if(step.equals(UpgradeStep.V251ToV253)) {
            // this step has no migrations
        }else if(step.equals(UpgradeStep.V253ToV254)) {
            tasks.addAll(v253Tasks(mode));
        } else if(step.equals(UpgradeStep.V254ToV260)) {
            tasks.addAll(v254Tasks(mode));
        } else if(step.equals(UpgradeStep.V260ToV261)) {
            tasks.addAll(v260Tasks(mode));
        } else if(step.equals(UpgradeStep.V261ToV270)) {
            tasks.addAll(v261Tasks(mode));
        } else if(step.equals(UpgradeStep.V270ToV302)) {
            // The last step's tasks come from UpgradeTaskFactory instead of a local helper, and
            // its mode handling is decided there.
            tasks.addAll(UpgradeTaskFactory.createTasks(mode));
        }

        // Empty when the step adds nothing for this mode, for example V220ToV230 under Restore.
        return tasks;
    }


    /**
     * Runs in both modes, since nothing here checks mode. All four extend BaseMigration, so each
     * constructor already runs init and fetches its Spring bean while the plan is being built,
     * before any execute call.
     */
    private static List<Migration> v1Tasks(RunMode mode) {
        List<Migration> tasks = new ArrayList<>();
        tasks.add(new SsidRateLimitMigration(mode));
        tasks.add(new ApRssiMigration(mode));
        tasks.add(new PortalSettingMigration(mode));
        tasks.add(new ApTxPowerMigration(mode));
        return tasks;
    }

    /**
     * Adds its one task in both modes; mode is only passed through.
     */
    private static List<Migration> v203Tasks(RunMode mode) {
        List<Migration> tasks = new ArrayList<>();
        tasks.add(new AccessControlCompatibility(mode));
        return tasks;
    }

    /**
     * Site tasks are created only for Install; DeviceDataCompatibility and SubnetSiteCompatibility
     * are added in both modes, after the Install-only ones. Example: Restore yields two tasks,
     * Install yields five.
     */
    private static List<Migration> v204Tasks(RunMode mode) {
        List<Migration> tasks = new ArrayList<>();
        // mode must be non-null from this step on because equals is called on it; v1Tasks and
        // v203Tasks never call a method on mode.
        if(mode.equals(RunMode.Install)) {
            tasks.add(new SiteCreationCompatibility(mode));
            tasks.add(new WlanGroupCompatibility(mode));
            tasks.add(new SiteDataCompatibility(mode));
        }
        tasks.add(new DeviceDataCompatibility(mode));
        tasks.add(new SubnetSiteCompatibility(mode));
        return tasks;
    }

    /**
     * Returns an empty list under Restore; both fixers are built only for Install.
     */
    private static List<Migration> v220Tasks(RunMode mode) {
        List<Migration> tasks = new ArrayList<>();
        if(mode.equals(RunMode.Install)) {
            tasks.add(new ApDeviceMiscFixer(mode));
            tasks.add(new SsidIndexFixer(mode));
        }

        return tasks;
    }

    /**
     * Install only, the same pattern as v220Tasks.
     */
    private static List<Migration> v230Tasks(RunMode mode) {
        List<Migration> tasks = new ArrayList<>();
        if(mode.equals(RunMode.Install)) {
            tasks.add(new DeviceMiscPropertyFixer(mode));
        }
        return tasks;
    }

    /**
     * Install only; Restore gets an empty list.
     */
    private static List<Migration> v242Tasks(RunMode mode) {
        List<Migration> tasks = new ArrayList<>();
        if(mode.equals(RunMode.Install)) {
            tasks.add(new VoucherGuestSiteFixer(mode));
        }
        return tasks;
    }

    /**
     * From this step on, every helper accepts Install or Restore. Since RunMode has only these two
     * constants, the condition holds for any non-null mode, so these tasks are always built.
     */
    private static List<Migration> v244Tasks(RunMode mode) {
        List<Migration> tasks = new ArrayList<>();

        if(mode.equals(RunMode.Install) || mode.equals(RunMode.Restore)) {
            tasks.add(new SshVlanSettingFixer(mode));
        }

        return tasks;
    }

    /**
     * The bind-VLAN fixer is added before the power fixer, and the returned list keeps that order.
     */
    private static List<Migration> v245Tasks(RunMode mode) {
        List<Migration> tasks = new ArrayList<>();

        if(mode.equals(RunMode.Install) || mode.equals(RunMode.Restore)) {
            tasks.add(new ApBindVlanFixer(mode));
            tasks.add(new ApPowerFixer(mode));
        }

        return tasks;
    }

    /**
     * Account settings come before model versions in the returned list.
     */
    private static List<Migration> v247Tasks(RunMode mode) {
        List<Migration> tasks = new ArrayList<>();

        if(mode.equals(RunMode.Install) || mode.equals(RunMode.Restore)) {
            tasks.add(new UserAccountSettingUpgrade(mode));
            tasks.add(new ModelVersionUpgrade(mode));
        }

        return tasks;
    }

    /**
     * One voucher task, for either mode.
     */
    private static List<Migration> v248Tasks(RunMode mode) {
        List<Migration> tasks = new ArrayList<>();

        if(mode.equals(RunMode.Install) || mode.equals(RunMode.Restore)) {
            tasks.add(new PortalVoucherUpgrade(mode));
        }

        return tasks;
    }

    /**
     * One bind-VLAN task, for either mode.
     */
    private static List<Migration> v253Tasks(RunMode mode) {
        List<Migration> tasks = new ArrayList<>();

        if(mode.equals(RunMode.Install) || mode.equals(RunMode.Restore)) {
            tasks.add(new BindVlanUpgrade(mode));
        }

        return tasks;
    }

    /**
     * Eight tasks, returned in the order they are added, for either mode.
     */
    private static List<Migration> v254Tasks(RunMode mode) {
        List<Migration> tasks = new ArrayList<>();

        if(mode.equals(RunMode.Install) || mode.equals(RunMode.Restore)) {
            tasks.add(new MacFormatUpgrade(mode));
            tasks.add(new FreeAuthenticationUpgrade(mode));
            tasks.add(new PortalSettingUpgrade(mode));
            tasks.add(new AdoptInfoUpgrade(mode));
            tasks.add(new LanPortSettingUpgrade(mode));
            tasks.add(new MailServerUpgrade(mode));
            tasks.add(new UserEmailUpgrade(mode));
            tasks.add(new LogSettingUpgrade(mode));
        }

        return tasks;
    }

    /**
     * One task, for either mode.
     */
    private static List<Migration> v260Tasks(RunMode mode) {
        List<Migration> tasks = new ArrayList<>();

        if(mode.equals(RunMode.Install) || mode.equals(RunMode.Restore)) {
            tasks.add(new ApModelVersionUpgrade(mode));
        }

        return tasks;
    }

    /**
     * Seven tasks for either mode; PortalSettingUpgradeV270 comes from a different package than
     * the other six.
     */
    private static List<Migration> v261Tasks(RunMode mode) {
        List<Migration> tasks = new ArrayList<>();

        if(mode.equals(RunMode.Install) || mode.equals(RunMode.Restore)) {
            tasks.add(new MeshSettingUpgrade(mode));
            tasks.add(new ApAdoptInfoUpgrade(mode));
            tasks.add(new RoamingSettingUpgrade(mode));
            tasks.add(new RegionUpgrade(mode));
            tasks.add(new OperatorUpgrade(mode));
            tasks.add(new PortalSettingUpgradeV270(mode));
            tasks.add(new LocalUserUpgrade(mode));
        }

        return tasks;
    }

}
