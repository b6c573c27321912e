/*
 * Declares how a per-AP setting version is advanced, rebased, created, read, listed, saved and
 * deleted; VersionService implements it over the version repository.
 */
package com.elranex.eap.monitor.record.service;

import com.elranex.eap.domain.record.SettingVersion;

import java.util.List;

public interface VersionServiceI {

	void refreshVersion(String apMac);

	void resetVersion(String apMac);
	
	void initVersion(SettingVersion sv, String apMac, Integer base);

	public SettingVersion getSettingVersion(String apMac);

	public boolean deleteSettingVersion(String apMac);

	public List<SettingVersion> getSettingVersions();
	
	public void refreshVersion(SettingVersion sv);
}
