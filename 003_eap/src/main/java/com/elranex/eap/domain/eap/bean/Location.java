/*
 * Describes where an AP sits on a map: the map id, the x and y positions, whether it is placed at
 * all and whether its position is locked. It carries no @Document mapping of its own and has no
 * logic beyond accessors.
 */
package com.elranex.eap.domain.eap.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Where an AP is placed on a site map.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Location {
    private boolean located;
    private String mapId;
    /**
     * posX and posY are boxed Doubles that can be null; the located flag is set separately and is
     * not derived from them.
     */
    private Double posX;
    private Double posY;
    private boolean locked;

    public Location() {
    }

    /**
     * The parameter order (located, locked, mapId, posX, posY) differs from the field order, so
     * callers must pass the two flags first.
     */
    public Location(boolean located, boolean locked, String mapId, Double posX, Double posY) {
        this.located = located;
        this.locked = locked;
        this.mapId = mapId;
        this.posX = posX;
        this.posY = posY;
    }

    public boolean isLocated() {
        return located;
    }

    public void setLocated(boolean located) {
        this.located = located;
    }

    public String getMapId() {
        return mapId;
    }

    public void setMapId(String mapId) {
        this.mapId = mapId;
    }

    public Double getPosX() {
        return posX;
    }

    public void setPosX(Double posX) {
        this.posX = posX;
    }

    public Double getPosY() {
        return posY;
    }

    public void setPosY(Double posY) {
        this.posY = posY;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
