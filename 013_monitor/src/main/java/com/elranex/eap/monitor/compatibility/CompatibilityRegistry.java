package com.elranex.eap.monitor.compatibility;

import com.elranex.eap.constants.ProductInfo;
import com.elranex.eap.monitor.compatibility.dbupgrade.PortalFreeAuthUpgrade;
import com.elranex.eap.monitor.compatibility.dbupgrade.UserEmailUpgrade;
import com.elranex.eap.monitor.compatibility.defaults.DefaultSiteCompat;
import com.elranex.eap.monitor.compatibility.defaults.SiteDataCompat;
import com.elranex.eap.monitor.compatibility.defaults.SiteDataMigration;
import com.elranex.eap.monitor.compatibility.defaults.SubnetSiteMigration;
import com.elranex.eap.monitor.compatibility.defaults.WlanGroupCompat;
import com.elranex.eap.monitor.compatibility.migration.ap.DeviceMiscInitializer;
import com.elranex.eap.monitor.compatibility.migration.ap.SsidIndexMigration;
import com.elranex.eap.monitor.compatibility.migration.device.DeviceMiscPropertiesMigration;
import com.elranex.eap.monitor.compatibility.migration.portal.PortalDefaultsMigration;
import com.elranex.eap.monitor.compatibility.upgrade.UpgradeRegistry;
import com.elranex.eap.monitor.compatibility.upgrade.accesscontrol.AccessControlV2Migration;
import com.elranex.eap.monitor.compatibility.upgrade.settings.ApRssiMigration;
import com.elranex.eap.monitor.compatibility.upgrade.settings.ApTxPowerMigration;
import com.elranex.eap.monitor.compatibility.upgrade.settings.PortalSettingMigration;
import com.elranex.eap.monitor.compatibility.upgrade.settings.SsidRateLimitMigration;
import com.elranex.eap.monitor.compatibility.upgrade261.ApModelVersionUpgrade;
import com.elranex.eap.monitor.compatibility.upgrade270.ApAdoptInfoUpgrade;
import com.elranex.eap.monitor.compatibility.upgrade270.LocalUserPlainNameUpgrade;
import com.elranex.eap.monitor.compatibility.upgrade270.MeshSettingUpgrade;
import com.elranex.eap.monitor.compatibility.upgrade270.OperatorPasswordUpgrade;
import com.elranex.eap.monitor.compatibility.upgrade270.PortalSettingUpgrade;
import com.elranex.eap.monitor.compatibility.upgrade270.RegionDeleteUpgrade;
import com.elranex.eap.monitor.compatibility.upgrade270.RoamingSettingUpgrade;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the compatibility steps a database stamped with a given version needs. The steps are kept
 * by the version they bring the database up to, oldest first; a database gets every group whose
 * version is newer than its own, in that order. Steps are built only when chosen, because a
 * step looks up its beans as it is built.
 */
public class CompatibilityRegistry {

    /**
     * Static access only.
     */
    private CompatibilityRegistry() {
    }

    /**
     * A null version (no version stamped yet) gets every step; a version that is not a dotted
     * number, or one not older than the running version, gets none.
     */
    public static List<CompatibilityStep> findSteps(CompatContext context, String version) {
        // The order of this list is the order the steps run in.
        List<CompatibilityStep> steps = new ArrayList<CompatibilityStep>();
        // A null version skips the validity check and goes straight to the version tests.
        if (version != null) {
            // A version equal to the running one returns here with no steps, so even groups three
            // to six at the end do not run.
            if (!DbVersionChecker.isValid(version)
                || !DbVersionChecker.isLower(version, ProductInfo.version)) {
                return steps;
            }
        }
        // Steps that create default data or rework device records run only at start-up.
        boolean install = context.equals(CompatContext.Install);

        // Each group is tested on its own, not with else-if, so an old database collects every
        // later group in ascending order.
        if (DbVersionChecker.isLower(version, "2.0.3")) {
            // Each step gets the context and may act differently on Install and Restore.
            steps.add(new SsidRateLimitMigration(context));
            steps.add(new ApRssiMigration(context));
            steps.add(new PortalSettingMigration(context));
            steps.add(new ApTxPowerMigration(context));
        }
        if (DbVersionChecker.isLower(version, "2.0.4")) {
            steps.add(new AccessControlV2Migration(context));
        }
        if (DbVersionChecker.isLower(version, "2.2.3")) {
            // The default site and its WLAN groups are created, and the old data moved into it,
            // only at start-up; a restored backup brings its own.
            if (install) {
                steps.add(new DefaultSiteCompat(context));
                steps.add(new WlanGroupCompat(context));
                steps.add(new SiteDataCompat(context));
            }
            // These two run in both contexts. On Install they come after the default site steps
            // above.
            steps.add(new SiteDataMigration(context));
            steps.add(new SubnetSiteMigration(context));
        }
        // A restored backup older than 2.3.4 gets none of these.
        if (install && DbVersionChecker.isLower(version, "2.3.4")) {
            steps.add(new DeviceMiscInitializer(context));
            steps.add(new SsidIndexMigration(context));
        }
        if (install && DbVersionChecker.isLower(version, "2.4.2")) {
            steps.add(new DeviceMiscPropertiesMigration(context));
        }
        if (install && DbVersionChecker.isLower(version, "2.4.4")) {
            steps.add(new PortalDefaultsMigration(context));
        }
        if (DbVersionChecker.isLower(version, "2.6.0")) {
            steps.add(new PortalFreeAuthUpgrade(context));
            steps.add(new UserEmailUpgrade(context));
        }
        if (DbVersionChecker.isLower(version, "2.6.1")) {
            steps.add(new ApModelVersionUpgrade(context));
        }
        if (DbVersionChecker.isLower(version, "2.7.0")) {
            steps.add(new MeshSettingUpgrade(context));
            steps.add(new ApAdoptInfoUpgrade(context));
            steps.add(new RoamingSettingUpgrade(context));
            steps.add(new RegionDeleteUpgrade(context));
            steps.add(new OperatorPasswordUpgrade(context));
            steps.add(new PortalSettingUpgrade(context));
            steps.add(new LocalUserPlainNameUpgrade(context));
        }
        if (DbVersionChecker.isLower(version, "3.0.0")) {
            // UpgradeRegistry groups are appended as whole lists, keeping their own order.
            steps.addAll(UpgradeRegistry.groupOneTasks(context));
        }
        if (DbVersionChecker.isLower(version, "3.1.0")) {
            steps.addAll(UpgradeRegistry.groupTwoTasks(context));
        }
        // The cleanups of statistics, pictures, records and orphaned site data run on every
        // upgrade to the running version.
        steps.addAll(UpgradeRegistry.groupThreeTasks(context));
        steps.addAll(UpgradeRegistry.groupFourTasks(context));
        steps.addAll(UpgradeRegistry.groupFiveTasks(context));
        steps.addAll(UpgradeRegistry.groupSixTasks(context));
        // Groups three to six always come last, after every version group.
        return steps;
    }
}
