/*
 * Pairs a minimum software version string with the compatibility type that applies from that
 * version on; RestoreTypeResolver keeps a list of these and checks whether the version being
 * restored reaches each one.
 */
package com.elranex.eap.monitor.backup.impl.restoreCompatibility;

class VersionEntry {
    private String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public RestoreCompatibleType getType() {
        return type;
    }

    public void setType(RestoreCompatibleType type) {
        this.type = type;
    }

    private RestoreCompatibleType type;

    public VersionEntry(String version, RestoreCompatibleType type) {
        this.version = version;
        this.type = type;
    }
}
