/*
 * Generates simulated monitoring data without real devices. The first simulator call looks up
 * services from the web application context, then creates and saves ten adopted APs with random
 * MACs and the region's default radio settings. Every call pushes fresh random load and per-SSID
 * stats for those ten APs into CacheTask.cacheStore. It also replaces all clients, in both the
 * repository and the cache map, with a random new set. State lives in static fields, so later
 * calls reuse the APs from the first call.
 */
package com.elranex.eap.monitor.monitor.cache;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.domain.eap.StatCurrentAp;
import com.elranex.eap.domain.eap.StatCurrentSsid;
import com.elranex.eap.domain.eap.bean.ApMonitorInfo;
import com.elranex.eap.domain.eap.bean.IpSetting;
import com.elranex.eap.domain.eap.bean.LoadBalance;
import com.elranex.eap.domain.eap.bean.Radio;
import com.elranex.eap.domain.eap.bean.RssiThreshold;
import com.elranex.eap.domain.globalsetting.bean.RegionWireParam;
import com.elranex.eap.monitor.globalsetting.service.RegionServiceI;
import com.elranex.eap.monitor.monitor.realtime.RealtimeStatus;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.monitor.monitor.repo.ClientRepository;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.util.region.RegionUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.springframework.web.context.WebApplicationContext;

public class CacheTest {
	
	private static ApServiceI apService;
	private static RegionServiceI regionService;
	private static ApRepository apRepo;
	private static ClientRepository clientRepo;
	
	private static String[] ssids = {"aaaaa","bbbbb","ccccc","ddddd","eeeee","fffff","ggggg"};
	
	/**
	 * Set to false after the first simulator call, so the ten APs are created and saved only once
	 * per class load.
	 */
	private static boolean isFirstRun = true;
	
	/**
	 * MACs of the simulated APs. Later calls read entries 0 to 9, which the first call adds.
	 */
	private static List<String> existMacList = new ArrayList<String>();
	private static Random random = new Random(System.currentTimeMillis());
	
	private static void init() {
		
		// Beans are looked up only when a context is present; otherwise the static references stay
		// null.
		WebApplicationContext webApplicationContext = WebApplicationContextHolder.getWebApplicationContext();
		if (  null != webApplicationContext  ){
			apService = webApplicationContext.getBean(ApServiceI.class);

			regionService = (RegionServiceI)webApplicationContext.getBean("regionService");
			apRepo = (ApRepository)webApplicationContext.getBean("apRepository");
			clientRepo = (ClientRepository)webApplicationContext.getBean("clientRepository");
		}

	}
	
	public static void simulator() {
		
		if(isFirstRun) {
			init();
			//创建初始化数据
			String country = regionService.getRegion().getCountry();
			
			// true selects the 2.4G defaults and false the 5G ones. Their max transmit power and
			// isSupport40 flag seed the two Radio objects below.
			RegionWireParam defaultRadio2g = RegionUtil.getRegionDefaultParam(country,true);//2.4g
			RegionWireParam defaultRadio5g = RegionUtil.getRegionDefaultParam(country,false);   //5g
			   
			List<Ap> simulatorAps = new ArrayList<Ap>();
			for(int i=0;i<10;i++) {
				
				Ap adoptAp = new Ap();
				String randomMac = createRandomMac();
				adoptAp.setMac(randomMac);
				adoptAp.setName(randomMac);
				adoptAp.setAdopted(true);
				adoptAp.setStatus(1);
				adoptAp.setRealtimeStatus(RealtimeStatus.init.getValue());
				adoptAp.setClientNum(100);
				adoptAp.setIp("192.168.0.1");
				adoptAp.setModel("EAP120");
				adoptAp.setLastSeen(System.currentTimeMillis());
				adoptAp.setIpSetting(new IpSetting());
				adoptAp.setRogueStatus(false);
				adoptAp.setLoadBalance(new LoadBalance());
				adoptAp.setLoadBalance5g(new LoadBalance());
				adoptAp.setRadio(new Radio(0, defaultRadio2g.getMaxTxPower(), defaultRadio2g.isSupport40(),true,true));//2.4g
				adoptAp.setRadio5g(new Radio(1, defaultRadio5g.getMaxTxPower(),defaultRadio5g.isSupport40(),true,true));   //5g
				adoptAp.setRssi(new RssiThreshold(false,0));
				adoptAp.setRssi5g(new RssiThreshold(false,0));
				
				existMacList.add(randomMac);
				simulatorAps.add(adoptAp);
			}
			apRepo.save(simulatorAps);
			isFirstRun = false;
		}

		//每个AP放入所有ssid，每个ssid设置一个随机的client数，这样client总数就随机了
		for(int i=0;i<10;i++) {
			
			String apmac = existMacList.get(i);
			
			ApMonitorInfo ami = new ApMonitorInfo("192.168.0.1", "1 days 01:20:45", "abcde", "EAP120", "2.0", "EAP120 2.0", "2.0");
			ami.setLastSeen(System.currentTimeMillis());
			
			StatCurrentAp sca = new StatCurrentAp();
			sca.setApMac(apmac);
			sca.setApName(sca.getApMac());
			sca.setClientNum(100);
			sca.setCpuRate(15);
			sca.setMemoryRate(50);
			// The int is widened to long before the multiply, so a product of at most about
			// (2^31-1)*999 ≈ 2.1e12 does not overflow.
			sca.setDownload((long)(random.nextInt(Integer.MAX_VALUE)) * random.nextInt(1000));
			sca.setUpload((long)(random.nextInt(Integer.MAX_VALUE)) * random.nextInt(1000));
			
			List<StatCurrentSsid> scsList = new ArrayList<StatCurrentSsid>();
			
			for(int j=0;j<ssids.length;j++) {
				
				StatCurrentSsid scs = new StatCurrentSsid();
				scs.setApMac(apmac);
				scs.setBand("2.4G");
				// nextInt(100) yields 0 to 99 clients per SSID.
				scs.setClientNum(random.nextInt(100));
				scs.setDownload((long)(random.nextInt(Integer.MAX_VALUE)) * random.nextInt(1000));
				scs.setSsid(ssids[j]);
				
				scsList.add(scs);
			}	
			
			CacheAp ca = new CacheAp(ami,sca,scsList,null);
			// Goes through addCacheAp, so on later calls the existing entry is updated in place.
			// Because logs is null here, any logs already stored are kept.
			CacheTask.cacheStore.addCacheAp(apmac, ca);
		}
		
		// Both the repository and the cache map are emptied, so each call's client set fully
		// replaces the previous one.
		clientRepo.deleteAll();
		CacheTask.cacheStore.getClientMap().clear();
		// Creates 0 to 199 clients, each attached to a random simulated AP and SSID and randomly
		// marked as guest.
		int clientNum = random.nextInt(200);
		for(int i=0;i<clientNum;i++) {
			String clientMac = createRandomMac();
			Client client = new Client();
			client.setActive(true);
			client.setApMac(existMacList.get(random.nextInt(existMacList.size())));
			client.setApName(client.getApMac());
			client.setMac(clientMac);
			client.setSsid(ssids[random.nextInt(ssids.length)]);
			client.setGuest(random.nextBoolean());
			// Written straight into the map, which skips addCacheClient's download comparison and
			// the guest map.
			CacheTask.cacheStore.getClientMap().put(clientMac, client);
		}
	}
	
	 /**
	  * Builds 12 random hex digits with a colon after every second digit except the last, giving
	  * 17 characters such as 3F:A0:12:BC:4D:E9. At i = 1 the first colon is added, and at i = 11
	  * none is added.
	  */
	 public static String createRandomMac() {

	        Random random = new Random();

	        String base = "0123456789ABCDEF";    //16个字符

	        StringBuffer mac = new StringBuffer();    

	        for (int i = 0; i < 12; i++) {

	            int number = random.nextInt(16);   //[0,16)    

	            mac.append(base.charAt(number));

	            //每两个字符之后插入分隔符,最后一个字符之后不插入
	            if (i != 11 && (i + 1) % 2 == 0) {

	                mac.append(":");

	            }

	        }

	        return mac.toString();

	    }
}
