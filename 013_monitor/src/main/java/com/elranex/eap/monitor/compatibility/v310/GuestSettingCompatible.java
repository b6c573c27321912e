/*
 * Resets the traffic and duration counters on all guest records and marks each guest as overridden
 * or not, depending on whether it has an AP MAC. execute builds one Update and runs it in two
 * updateMulti passes over complementary queries, so init must have loaded guestRepository first.
 */
package com.elranex.eap.monitor.compatibility.v310;

import com.elranex.eap.monitor.compatibility.CompatContext;
import com.elranex.eap.monitor.compatibility.UpgradeTask;
import com.elranex.eap.monitor.portal.repo.GuestRepository;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

public class GuestSettingCompatible extends UpgradeTask {
	private static final Logger log = LoggerFactory.getLogger(GuestSettingCompatible.class);
	private GuestRepository guestRepository;

	public GuestSettingCompatible(CompatContext context) {
		super(context);
	}

	@Override
	public void execute() {
		log.info("Upgrade guest setting to v3.1");

		// Taken once so that every guest gets the same lastUpTime.
		long lastUpTime = CommonUtils.currentSeconds();
		Update update = new Update();
		update.set("durationTotal", 0L);
		update.set("downloadBeforeManaged", 0L);
		update.set("uploadBeforeManaged", 0L);
		update.set("durationBeforeManaged", 0L);
		update.set("lastUpTime", lastUpTime);
		update.set("radiusClientInfo", null);

		// guests without an AP MAC are not overridden
		Query query = new Query();
		query.addCriteria(Criteria.where("apMac").is(null));
		// The first pass runs with isOverride false, and the later set on the same Update replaces
		// this value, so the order of these calls matters.
		update.set("isOverride", false);
		guestRepository.updateMulti(query, update);

		// guests with an AP MAC are overridden
		query = new Query();
		// In MongoDB a null match also hits documents that lack the field, so together the two
		// queries cover every guest once.
		query.addCriteria(Criteria.where("apMac").ne(null));
		update.set("isOverride", true);
		guestRepository.updateMulti(query, update);
	}

	@Override
	protected void init() {
		guestRepository = (GuestRepository) WebApplicationContextHolder.getWebApplicationContext().getBean("guestRepository");
	}
}
