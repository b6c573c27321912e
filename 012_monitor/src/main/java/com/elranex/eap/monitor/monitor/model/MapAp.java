/*
 * Describes how an AP is drawn on a map: its label, position, coverage, alert and lock flags,
 * status, icon type, and a MapApDetail. The Ap-based constructor fills these from the AP and its
 * location. It turns on the alert and coverage only for adopted APs, and picks the icon from the
 * model and hardware version through IconType.
 */
package com.elranex.eap.monitor.monitor.model;

import com.elranex.eap.domain.eap.Ap;

/**
 * @Description
 *             <p>
 *             地图上的ap
 *             </p>
 */
public class MapAp {
    private boolean    located;
    private String     label;
    private MapApDetail details;
    /**
     * The coordinates are boxed, so an AP without a position can carry null.
     */
    private Double     startX;
    private Double     startY;
    private Double     coverage;
    private boolean    showAlert;
    private boolean    locked;
    private Integer    status;
    private String     iconType;

    public boolean isLocated() {
        return located;
    }

    public void setLocated(boolean located) {
        this.located = located;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public MapApDetail getDetails() {
        return details;
    }

    public void setDetails(MapApDetail details) {
        this.details = details;
    }

    public Double getStartX() {
        return startX;
    }

    public void setStartX(Double startX) {
        this.startX = startX;
    }

    public Double getStartY() {
        return startY;
    }

    public void setStartY(Double startY) {
        this.startY = startY;
    }

    public boolean isShowAlert() {
        return showAlert;
    }

    public void setShowAlert(boolean showAlert) {
        this.showAlert = showAlert;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public Double getCoverage() {
        return coverage;
    }

    public void setCoverage(Double coverage) {
        this.coverage = coverage;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getIconType() {
        return iconType;
    }

    public void setIconType(String iconType) {
        this.iconType = iconType;
    }

    public MapAp() {

    }

    public MapAp(boolean located, boolean showAlert, boolean locked, MapApDetail details, Double startX,
                 Double startY, Double coverage) {
        // The label is read from details, so details must not be null; this constructor leaves
        // status and iconType null.
        this.label = details.getName();
        this.located = located;
        this.showAlert = showAlert;
        this.details = details;
        this.startX = startX;
        this.startY = startY;
        this.coverage = coverage;
    }

    /**
     * 接纳的AP需要返回统计信息，非接纳的不需要
     */
    public MapAp(Ap ap, MapApDetail apDetail, boolean isAdopt) {
        this.details = apDetail;
        this.label = ap.getName();
        // The location must not be null, since every position and lock field is read from it.
        this.located = ap.getLocation().isLocated();
        this.locked = ap.getLocation().isLocked();
        this.startX = ap.getLocation().getPosX();
        this.startY = ap.getLocation().getPosY();
        this.status = ap.getStatus();
        if (isAdopt) {
            // For an adopted AP, status 0 turns the alert on and any other status leaves it off.
            this.showAlert = ap.getStatus() == 0;
            this.coverage = (double) ap.getCoverage();
        } else {
            // A non-adopted AP gets no alert and zero coverage, whatever its status.
            this.showAlert = false;
            this.coverage = 0d;
        }
        String model = ap.getModel();
        String modelVersion = ap.getModelVersion();
        // A model and version pair with no entry falls back to the WAVE icon.
        this.iconType = getIcon(model, modelVersion);
    }

    /**
     * @Description
     *              <p>
     *              根据模型号和硬件版本，获得ap的type<br>
     *              注：默认返回wave
     *              </p>
     */
    private String getIcon(String model, String modelVersion) {
        return IconType.getIcon(model, modelVersion);
    }
}
