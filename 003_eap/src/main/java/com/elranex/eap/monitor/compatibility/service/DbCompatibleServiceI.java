/*
 * Contract for reading the stored database version, checking it against the controller, and
 * applying upgrade changes on install or restore.
 */
package com.elranex.eap.monitor.compatibility.service;

import com.elranex.eap.domain.system.DbVersion;

public interface DbCompatibleServiceI {

	public DbVersion getDbVersion();
	
	public boolean isDbCompatibleWithController();
	
	public void installCompatible();
	
	public void restoreCompatible(String fileVersion);
	
}
