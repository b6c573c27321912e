/*
 * Pairs a release version string with the upgrade step that brings data to it; VersionRegistry
 * compares that string exactly against a stored version.
 */
package com.elranex.eap.monitor.compatibility;

class VersionEntry {
    private String version ;
    private UpgradeStep step;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public UpgradeStep getStep() {
        return step;
    }

    public void setStep(UpgradeStep step) {
        this.step = step;
    }

    public VersionEntry(String version, UpgradeStep step) {
        this.version = version;
        this.step = step;
    }
}
