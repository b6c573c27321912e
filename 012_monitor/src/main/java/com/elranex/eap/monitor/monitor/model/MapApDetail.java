/*
 * Plain holder of one map AP's display values with getters and setters; the eight-argument
 * constructor chains to the six-argument one and then sets model and model version.
 */
package com.elranex.eap.monitor.monitor.model;

/**
 * Details of an AP shown on a map: identity, channel description and the counts of its users
 * and guests. Model and model version stay null when the six-argument constructor is used.
 */
public class MapApDetail {
    private String name;
    private String mac;
    private String ip;
    private String channel;
    /**
     * Both counts are 0 when the bean comes from the no-argument constructor and no setter has
     * run.
     */
    private int    users;
    private int    guests;
    /**
     * Set only by the eight-argument constructor or by their own setters.
     */
    private String model;
    private String modelVersion;

    /**
     * Leaves every field at its default (null or 0), so the bean can be filled through its setters
     * alone.
     */
    public MapApDetail() {
    }

    public MapApDetail(String name, String mac, String ip, String channel, int users, int guests) {
        this.name = name;
        this.mac = mac;
        this.ip = ip;
        this.channel = channel;
        this.users = users;
        this.guests = guests;
    }

    public MapApDetail(String name, String mac, String ip, String channel, int users, int guests,
            String model, String modelVersion) {
        // Chaining keeps the first six fields set in one place for both constructors.
        this(name, mac, ip, channel, users, guests);
        this.model = model;
        this.modelVersion = modelVersion;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public int getUsers() {
        return users;
    }

    public void setUsers(int users) {
        this.users = users;
    }

    public int getGuests() {
        return guests;
    }

    public void setGuests(int guests) {
        this.guests = guests;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getModelVersion() {
        return modelVersion;
    }

    public void setModelVersion(String modelVersion) {
        this.modelVersion = modelVersion;
    }
}
