/*
 * Tracks the per-AP outcome of a single upgrade in one process-wide static map keyed by AP MAC. An
 * AP is registered with a shared placeholder result through initUpgradeResult, and the placeholder
 * is later replaced through refreshUpgradeResult, for example by UpgradeTimeoutTask on timeout.
 * getSingleUpgradeResult then hands out one finished result per call and removes it, so the map
 * empties as results are consumed.
 */
package com.elranex.eap.monitor.monitor.upgrade;

import com.elranex.eap.domain.global.OperationResult;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 *   Holds the upgrade result of each AP in a single upgrade task, keyed by AP MAC.
 *
 */


public class SingleUpgradeResult {

	/**
	 * ConcurrentHashMap lets the timeout task write results while pollers read and remove them;
	 * the setter swaps the whole map for every caller.
	 */
	private static ConcurrentHashMap<String, OperationResult> singleUpgradeResultMap = new ConcurrentHashMap<String, OperationResult>();
	/**
	 * One shared instance marks "no result yet"; getOneAvailableResult skips any entry whose value
	 * equals it.
	 */
	private static final OperationResult INIT_UPGRADE_RESULT = new OperationResult();
	private static Logger logger = LoggerFactory.getLogger(SingleUpgradeResult.class);
	/**
	 * @return the singleUpgradeResultMap
	 */
	public static ConcurrentHashMap<String, OperationResult> getSingleUpgradeResultMap() {
		return singleUpgradeResultMap;
	}

	/**
	 * @param singleUpgradeResultMap the singleUpgradeResultMap to set
	 */
	public static void setSingleUpgradeResultMap(ConcurrentHashMap<String, OperationResult> singleUpgradeResultMap) {
		SingleUpgradeResult.singleUpgradeResultMap = singleUpgradeResultMap;
	}
	public static void initUpgradeResult(String apMac){
		// Re-registering an AP overwrites any earlier result with the placeholder.
		singleUpgradeResultMap.put(apMac, INIT_UPGRADE_RESULT);
	}
	public static void refreshUpgradeResult(String apMac,OperationResult or){
		singleUpgradeResultMap.put(apMac, or);
	}
	public static boolean isSingleUpgrade(String apMac){
		// Stays true until the AP's result has been removed, including while it still holds the
		// placeholder.
		return singleUpgradeResultMap.containsKey(apMac);
	}
	public static boolean allFinished(){
		// Also true when nothing was ever registered.
		return singleUpgradeResultMap.isEmpty();
	}
	public static OperationResult getOneAvailableResult(){
		// ConcurrentHashMap iteration order is unspecified, so which finished AP is returned first
		// is not defined.
		Iterator<Map.Entry<String, OperationResult>> iterator=singleUpgradeResultMap.entrySet().iterator();
		while(iterator.hasNext()){
			Map.Entry<String, OperationResult> entry=iterator.next();
			if(!entry.getValue().equals(INIT_UPGRADE_RESULT)){
				// remove returns the value mapped at that moment, or null if another thread
				// removed the key first.
				return singleUpgradeResultMap.remove(entry.getKey());
			}
		}
		// Reached when the map is empty or every entry still holds the placeholder.
		return null;
	}
	
	public static UpgradeResult getSingleUpgradeResult(){
		// Arguments are evaluated left to right, so allFinished is read before the removal: with
		// one finished AP left, this call returns false plus its result, and the next call returns
		// true plus null.
		return new UpgradeResult(allFinished(),getOneAvailableResult());
		
	}
	public static class UpgradeResult{
		private boolean allFinished;
		private OperationResult or;
		public boolean isAllFinished() {
			return allFinished;
		}
		public void setAllFinished(boolean allFinished) {
			this.allFinished = allFinished;
		}
		public OperationResult getOr() {
			return or;
		}
		public void setOr(OperationResult or) {
			this.or = or;
		}
		public UpgradeResult(){}
		public UpgradeResult(boolean allFinished,OperationResult or){
			this.allFinished=allFinished;
			this.or=or;
		}

	}
	
	/**
	 * Prints whether a freshly registered AP equals the placeholder.
	 */
	public static void main(String[] args) {
		initUpgradeResult("aaa");
		System.out.println(INIT_UPGRADE_RESULT.equals(singleUpgradeResultMap.get("aaa")));
	}

	

}
