/*
 * Runs every 30 seconds, counted from the end of the previous run (fixedDelay 1000*30 ms), and
 * only once the Controller reports it has started. Each run asks the AP service to refresh all APs
 * and then empties the shared static CacheStore.
 */
package com.elranex.eap.monitor.monitor.cache;

import com.elranex.eap.controller.Controller;
import com.elranex.eap.monitor.monitor.service.ApServiceI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class CacheTask {
	
	//暂存专用
	public static final CacheStore cacheStore = new CacheStore();
	
	private static Logger logger = LoggerFactory.getLogger(CacheTask.class);
	
	@Autowired
	private ApServiceI apService;
	
	
	@Scheduled(fixedDelay=1000*30)
	public void cacheJob() {
		if(Controller.isStarted()) {
			logger.debug("start refresh data in cache.");
			//全量刷新ap
			apService.refreshAps();
			//同步完成后清空缓存
			cacheStore.clear();
		}
	}
}
