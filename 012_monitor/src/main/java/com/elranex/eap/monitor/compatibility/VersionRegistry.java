/*
 * Maps release version strings, in upgrade order, to the step that brings data up to each, and
 * answers which steps remain after a given version. MigrationPlanner builds its task list from
 * getStepsAfter.
 */
package com.elranex.eap.monitor.compatibility;

import java.util.ArrayList;
import java.util.List;

public class VersionRegistry {

    /**
     * Filled once by the static block when the class loads; list position is the run order.
     */
    public static final List<VersionEntry> VERSION_STEPS = new ArrayList<>();
    static {
        VERSION_STEPS.add(new VersionEntry("2.0.3",UpgradeStep.V1ToV203));
        VERSION_STEPS.add(new VersionEntry("2.0.4",UpgradeStep.V203ToV204));
        VERSION_STEPS.add(new VersionEntry("2.2.3",UpgradeStep.V204ToV220));
        VERSION_STEPS.add(new VersionEntry("2.3.4",UpgradeStep.V220ToV230));
        VERSION_STEPS.add(new VersionEntry("2.4.2",UpgradeStep.V230ToV240));
        VERSION_STEPS.add(new VersionEntry("2.4.4",UpgradeStep.V242ToV244));
        VERSION_STEPS.add(new VersionEntry("2.4.5",UpgradeStep.V244ToV245));
        VERSION_STEPS.add(new VersionEntry("2.4.7",UpgradeStep.V245ToV247));
        VERSION_STEPS.add(new VersionEntry("2.4.8",UpgradeStep.V247ToV248));
        VERSION_STEPS.add(new VersionEntry("2.5.1",UpgradeStep.V248ToV251));
        VERSION_STEPS.add(new VersionEntry("2.5.3",UpgradeStep.V251ToV253));
        VERSION_STEPS.add(new VersionEntry("2.5.4",UpgradeStep.V253ToV254));
        VERSION_STEPS.add(new VersionEntry("2.6.0",UpgradeStep.V254ToV260));
        VERSION_STEPS.add(new VersionEntry("2.6.1",UpgradeStep.V260ToV261));
        VERSION_STEPS.add(new VersionEntry("2.7.0",UpgradeStep.V261ToV270));
        VERSION_STEPS.add(new VersionEntry("3.0.2",UpgradeStep.V270ToV302));
    }

    /**
     * Example: "2.5.4" is at index 11, so the four steps from V254ToV260 to V270ToV302 are
     * returned; "3.0.2" is last and returns none.
     */
    public static List<UpgradeStep> getStepsAfter(String version) {
        List<UpgradeStep> steps = new ArrayList<>();
        // an unknown version yields no steps
        int index = VERSION_STEPS.size();
        int size = VERSION_STEPS.size();
        if(null != version) {
            for (int i = 0; i < VERSION_STEPS.size(); i++) {
                VersionEntry entry = VERSION_STEPS.get(i);
                // Exact string match: "2.2.0" is not listed (its step maps to "2.2.3"), so it
                // counts as unknown.
                if(entry.getVersion().equals(version)) {
                    index = i;
                    break;
                }
            }
        }else {
            // Null starts before index 0, so all 16 steps are returned.
            index = -1;
        }

        for (int i = index + 1; i < size; i++) {
            steps.add(VERSION_STEPS.get(i).getStep());
        }

        return steps;
    }

}
