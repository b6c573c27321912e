package com.elranex.eap.ui.discoveryutility.model;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * One row of the discovered AP table. The status holds the name of an {@link APStatus}; the
 * selection is a property so the table's check box can bind to it.
 */
public class APModel {

    private String mac;
    private String ip;
    private String model;
    private String version;
    /**
     * Compared by name with APStatus, so a null or unknown status matches no state, and every is…
     * check returns false.
     */
    private String status;
    /**
     * Non-empty for a real AP, so its row shows the setting button; placeholder rows set "".
     */
    private String settingButton = "manage";
    /**
     * A property, so the table's check box and setSelected change the same value.
     */
    private final BooleanProperty selected = new SimpleBooleanProperty(false);

    /**
     * Only mac is set here; the other fields stay null until set, and settingButton starts as
     * "manage".
     */
    public APModel(String mac) {
        this.mac = mac;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSettingButton() {
        return settingButton;
    }

    public void setSettingButton(String settingButton) {
        this.settingButton = settingButton;
    }

    /**
     * Named getSelected rather than isSelected; it reads the same property the check box binds to.
     */
    public boolean getSelected() {
        return selected.get();
    }

    public void setSelected(boolean selected) {
        this.selected.set(selected);
    }

    /**
     * Read by the table's PropertyValueFactory("selected").
     */
    public BooleanProperty selectedProperty() {
        return selected;
    }

    public boolean isPending() {
        return is(APStatus.PENDING);
    }

    public boolean isAdopting() {
        return is(APStatus.ADOPTING);
    }

    public boolean isConfiguring() {
        return is(APStatus.CONFIGURING);
    }

    /**
     * A failed or timed-out adoption, which a batch may retry.
     */
    public boolean isAdoptFailed() {
        // Both failure outcomes count, so a retry covers timed-out adoptions as well.
        return is(APStatus.ADOPT_FAIL) || is(APStatus.ADOPT_TIMEOUT);
    }

    /**
     * The AP has reached a final outcome: adoption failed or timed out, the setting failed or
     * succeeded, or the AP is unreachable.
     */
    public boolean isStatusFinished() {
        // PENDING, ADOPTING and CONFIGURING are not final, so they return false here.
        return isAdoptFailed() || is(APStatus.SETTING_FAIL) || is(APStatus.SETTING_SUCCEED)
                || is(APStatus.AP_UNREACHABLE);
    }

    private boolean is(APStatus s) {
        // Calling equals on the enum's name means a null status matches nothing instead of
        // throwing.
        return s.getName().equals(status);
    }

}
