/*
 * Keeps the system status as one Stat record stored under a fixed id. Reads and writes both go
 * through that id. The request-style call reduces the record to a single "configured" flag.
 */
package com.elranex.eap.monitor.system.service.impl;

import com.elranex.eap.domain.system.Stat;
import com.elranex.eap.start.repo.SystemStatRepo;
import com.elranex.eap.monitor.system.service.ISystemService;
import com.elranex.eap.monitor.system.service.SystemService;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;

import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("systemService")
public class SystemServiceImpl implements SystemService, ISystemService {
	/**
	 * Every read and save uses this id, so at most one Stat record is ever stored.
	 */
	private static final String STAT_ID = "stat";
	@Autowired
	private SystemStatRepo statRepo;

	@Override
	public Stat getSystemStat() {
		return statRepo.findOne(STAT_ID);
	}

	@Override
	public void saveSystemStat(Stat systemStat) {
		// Saving null stores a fresh Stat that is only marked initialized.
		if (null == systemStat) {
			systemStat = new Stat();
			systemStat.setInitialized(true);
		}
		// The id is forced onto the object so each save replaces the single record.
		systemStat.setId(STAT_ID);
		statRepo.save(systemStat);
	}

	@Override
	public OperationResponse getSystemStat(ControlType controlType, JSONObject req) {
		JSONObject object = new JSONObject();
		Stat stat = getSystemStat();
		// A missing record counts as not configured, the same as a record whose configured flag is
		// false.
		if (null == stat || !stat.isConfigured()) {
			object.put("configured", false);
		}else {
			object.put("configured", true);
		}
		return new OperationResponse(ResErrorCode.OK, object);
	}
}
