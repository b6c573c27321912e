/*
 * Pairs a management address with a site id, both set through the constructor or setters.
 */
package com.elranex.eap.domain.eap.bean;

public class Migrate {
	/**
     * 维护站点的eap管理云地址
     */
    private String migrateUrl;
    /**
     * 维护站点的siteId
     */
    private String migrateId;
	
	public String getMigrateUrl() {
		return migrateUrl;
	}

	public String getMigrateId() {
		return migrateId;
	}

	public void setMigrateUrl(String migrateUrl) {
		this.migrateUrl = migrateUrl;
	}

	public void setMigrateId(String migrateId) {
		this.migrateId = migrateId;
	}

	public Migrate(){
    }

    /**
     * Neither argument is checked, so either may be null.
     */
    public Migrate(String migrateUrl, String migrateId) {
        this.migrateUrl = migrateUrl;
        this.migrateId = migrateId;
    }
	
}
