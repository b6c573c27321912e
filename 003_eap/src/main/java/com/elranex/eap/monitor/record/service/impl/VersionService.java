/*
 * Keeps one setting version per AP, made of a base and a current number, through the version
 * repository. refreshVersion advances current, resetVersion copies current into base, and
 * initVersion sets base on an existing version or creates a new one. SendRecordJob reads current
 * for a full configuration, while TimeSettingConfigTask reads base for time-only messages.
 */
package com.elranex.eap.monitor.record.service.impl;

import com.elranex.eap.domain.record.SettingVersion;
import com.elranex.eap.monitor.record.repo.VersionRepository;
import com.elranex.eap.monitor.record.service.VersionServiceI;
import com.elranex.eap.util.common.CollectionUtil;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("versionService")
public class VersionService implements VersionServiceI {

	@Autowired
	private VersionRepository versionRepo;

	// versions cycle through 1..VERSION_BASE
	private final int VERSION_BASE = 0xfffd;

	@Override
	public void refreshVersion(String apMac) {
		SettingVersion sv = versionRepo.findByApMac(apMac);
		// When the AP has no version, nothing is saved.
		if (sv != null) {
			int cur = sv.getCurrent();
			// Wraps after the top of the cycle: cur 5 gives 6, cur 0xfffd gives (0 + 1) = 1, and
			// cur 0 gives 1.
			sv.setCurrent((cur % VERSION_BASE) + 1);
			versionRepo.save(sv);
		}
	}

	@Override
	public void resetVersion(String apMac) {
		SettingVersion sv = versionRepo.findByApMac(apMac);
		if (sv != null) {
			// Only base changes, so afterwards base and current are equal until the next
			// refreshVersion.
			sv.setBase(sv.getCurrent());
			versionRepo.save(sv);
		}
	}

	@Override
	public void initVersion(SettingVersion sv, String apMac, Integer base) {
		if (sv!=null){
			sv.setBase(base);
		}else{
			// A new version starts one step past its base, wrapping the same way as
			// refreshVersion: base 10 gives current 11.
			sv = new SettingVersion(apMac, base, (base % VERSION_BASE) + 1);
		}
		versionRepo.save(sv);
	}

	@Override
	public SettingVersion getSettingVersion(String apMac) {
		return versionRepo.findByApMac(apMac);
	}

	@Override
	public boolean deleteSettingVersion(String apMac) {
		SettingVersion delSv = versionRepo.findByApMac(apMac);
		if (delSv != null) {
			versionRepo.delete(delSv);
		}
		// Returns true whether or not a version existed.
		return true;
	}

	@Override
	public List<SettingVersion> getSettingVersions() {
		return CollectionUtil.toList(versionRepo.findAll());
	}

	@Override
	public void refreshVersion(SettingVersion sv) {
		if (null!=sv){
			versionRepo.save(sv);
		}
	}
}
