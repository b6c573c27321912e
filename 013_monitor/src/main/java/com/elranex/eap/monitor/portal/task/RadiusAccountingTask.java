/*
 * Every 5 seconds sends RADIUS accounting for guests whose matched portal has accounting enabled.
 * A run loads the portal-to-SSID map, counts accounting guests, then reads them in pages of 1000,
 * handing each page to a fresh 10-thread pool. Each worker drops guests that need no packet now,
 * lets the RADIUS service account the rest, and writes those guests back under a per-MAC lock. The
 * run ends only after every page is done.
 */
package com.elranex.eap.monitor.portal.task;

import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.domain.globalsetting.PortalSetting;
import com.elranex.eap.domain.globalsetting.bean.RadiusAccountingSetting;
import com.elranex.eap.domain.portal.Guest;
import com.elranex.eap.domain.portal.bean.RadiusClientInfo;
import com.elranex.eap.domain.portal.bean.RadiusClientInfo.AccountingPhase;
import com.elranex.eap.monitor.portal.repo.GuestRepository;
import com.elranex.eap.monitor.portal.service.GuestServiceI;
import com.elranex.eap.monitor.portal.service.RadiusServiceI;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.omadac.ControllerStateUtil;
import com.elranex.eap.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.util.CollectionUtils;

@KeepClass
public class RadiusAccountingTask {
	private static final Logger logger = LoggerFactory.getLogger(RadiusAccountingTask.class);
	/**
	 * Size of the pool that each run creates whenever it has guests to handle.
	 */
	private static final int ACCOUNTING_THREAD_NUM = 10;
	private GuestServiceI guestService;
	private RadiusServiceI radiusService;
	/**
	 * Injected by Spring on the field, while the two services come through setters.
	 */
	@Autowired
	private GuestRepository guestRepository;
	
	public void setGuestService(GuestServiceI guestService) {
		this.guestService = guestService;
	}
	
	public void setRadiusService(RadiusServiceI radiusService) {
		this.radiusService = radiusService;
	}
	
	@Scheduled(fixedDelay=5000)
	public void doTask() {
		try {
			this.runRadiusAccounting();
		} catch(Exception e) {
			logger.error(e.toString(), e);
		}
	}
	
	private void runRadiusAccounting() {
		logger.debug("Current RADIUS accounting task is started.");
		if (!ControllerStateUtil.isStarted() || ControllerStateUtil.isStopping() || ControllerStateUtil.isRestoringDb()) {
		    logger.debug("RadiusAccountingTask isn't prepared to handle as controller is not started , is stopping or is restoring db");
			return ;
        }
		// 获取启用RADIUS的所有Portal设置（SsId列表）
		Map<PortalSetting, List<Integer>> portalSsidListMap = this.radiusService.getAllRadiusPortalSsidIdMap();
		// With no RADIUS portal settings there is nothing to match a guest against, so the run
		// ends here.
		if(CollectionUtils.isEmpty(portalSsidListMap)) {
			return;
		}
		// 获取需要进行RADIUS记账的guest数量
		long guestCount = this.guestService.countRadAcctGuests();
		if(guestCount <= 0) {
			logger.debug("Current RADIUS accounting task has no guests to handle.");
			return;
		}
		
		ExecutorService executor = Executors.newFixedThreadPool(ACCOUNTING_THREAD_NUM);
		int size = 1000;
		// Ceiling division, for example 2500 guests give (2500 + 999) / 1000 = 3 pages.
		int page = (int)(guestCount + size - 1) / size; // 计算有多少页guest。
		List<Future<?>> futures = new ArrayList<Future<?>>(); // 接收线程返回值
		
		for(int i = 0; i < page; i++) {
			// 记录此时的time值，用于后续设置stop time
			long now = CommonUtils.currentSeconds();
			// 每个循环取最大1000个guest对象
			final List<Guest> radAcctGuestList = this.guestService.getRadAcctGuestList(new PageRequest(i, size));
			// An empty page means fewer guests came back than were counted, so later pages are not
			// requested.
			if(CollectionUtils.isEmpty(radAcctGuestList)) {
				break;
			}
			// 开启多线程发送记账
			futures.add(executor.submit(() -> {
				// 记录要进行记账的guest与portal依赖关系
				Map<Guest, PortalSetting> guestWithPortalMap = new HashMap<>();
				// A guest removed from the list in this loop is neither accounted nor written back
				// below. A guest with no RADIUS info or phase 0 is dropped first.
				for(Iterator<Guest> iterator = radAcctGuestList.iterator(); iterator.hasNext(); ) {
					Guest guest = iterator.next();
					RadiusClientInfo radiusInfo = guest.getRadiusClientInfo();
					if(radiusInfo == null || radiusInfo.getAcctPhase() == 0) {
						iterator .remove();
						continue;
					}
					// 匹配此guest适用的portal
					PortalSetting portalSetting = this.radiusService.getMatchedPortalSetting(portalSsidListMap, guest);
					// 需要判断radius认证是否处于启用状态和启用记账
					if(portalSetting == null || portalSetting.getRadiusAcctSetting() == null
							|| !portalSetting.getRadiusAcctSetting().isRadiusAcctEnable()) {
						iterator.remove();
						continue;
					} 
					RadiusAccountingSetting acctSetting = portalSetting.getRadiusAcctSetting();
					// 若guest已过期
					if(radiusInfo.getAcctPhase() == AccountingPhase.INTERIM_UPDATE.getPhase() && !guest.getIsValid()) {
						radiusInfo.setAcctPhase(AccountingPhase.STOP.getPhase());
					}
					// The stop time is set only once, and later runs keep an existing nonzero
					// value.
					if(!guest.getIsValid() && radiusInfo.getStopTime() == 0) {
						radiusInfo.setStopTime(now);
					}
					// 首先判断更新间隔 
					// 优先采用认证服务器下发的更新间隔；若没有下发，则采用全局设置的更新间隔
					long updateInterval = radiusInfo.getAcctInterimInterval() > 0 ?
							radiusInfo.getAcctInterimInterval(): acctSetting.getInterimUpdateInterval();
					// An interim-update guest is dropped if interim updates are off, or if the
					// timeout check against updateInterval - 5 (595 for 600 s) has not expired. It
					// is also dropped if its last-up time equals the one used last time. Guests in
					// other phases always pass.
					if((radiusInfo.getAcctPhase() == AccountingPhase.INTERIM_UPDATE.getPhase() &&
						(!acctSetting.isInterimUpdateEnable() || !CommonUtils.isTimeoutExpiredSeconds(radiusInfo.getInterimUpdateLastTime(), updateInterval - 5L)
							|| radiusInfo.getUsedGuestLastUpTime().equals(guest.getLastUpTime())))) {
						// 不需要更新记账信息
						iterator.remove();
						continue;
					}
					guestWithPortalMap.put(guest, portalSetting);
				}
				// 进行记账
				this.radiusService.account(guestWithPortalMap);
				// 更新记账信息
				for(Guest guest : radAcctGuestList) {
					// The shared per-MAC lock serializes this write with any other code that
					// synchronizes on the same registry lock.
					synchronized(LockRegistry.getLock(guest.getClientMac())) {
						guestRepository.updateRadiusAcctInfo(guest);
					}
				}
			}));
		}
		// Pages already submitted still run, but the pool accepts no new tasks, and its threads
		// end once the queue drains.
		executor.shutdown();
		// Waiting on every future keeps this run alive until all pages finish. A failed page is
		// logged and does not stop the others.
		for(Future<?> future : futures) {
			try {
				future.get();
			} catch(Exception e) {
				logger.warn("Exception occurs during RADIUS accounting.");
				logger.warn(e.toString(), e);
			}
		}
		logger.debug("Current RADIUS accounting task is finished.");
	}
}
