/*
 * A MongoDB document of the upgradeWarning collection with three boolean flags beside its id. The
 * class keeps no rule between them, so whatever reads it decides how ignored combines with the two
 * show flags.
 */
package com.elranex.eap.domain.system;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Whether the pages show the upgrade warning and icon, and whether the user chose to ignore them.
 */
@Document(collection = "upgradeWarning")
public class UpgradeWarning {

    @Id
    private String id;
    /**
     * All three start false on a new object and read back as false when a stored document lacks
     * the key, so an empty document shows nothing and is not ignored.
     */
    private boolean showUpgradeIcon;
    private boolean showUpgradeWarning;
    private boolean ignored;

    public UpgradeWarning() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isShowUpgradeIcon() {
        return showUpgradeIcon;
    }

    public void setShowUpgradeIcon(boolean showUpgradeIcon) {
        this.showUpgradeIcon = showUpgradeIcon;
    }

    public boolean isShowUpgradeWarning() {
        return showUpgradeWarning;
    }

    public void setShowUpgradeWarning(boolean showUpgradeWarning) {
        this.showUpgradeWarning = showUpgradeWarning;
    }

    public boolean isIgnored() {
        return ignored;
    }

    public void setIgnored(boolean ignored) {
        this.ignored = ignored;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
