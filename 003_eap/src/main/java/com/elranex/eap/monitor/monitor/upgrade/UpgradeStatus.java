/*
 * Records each AP's upgrade status in a static concurrent map keyed by MAC, where any status at
 * all marks that AP finished. UpgradeTimeoutTask writes FILE_SEND_FAIL on timeout, and
 * UpgradeProgress polls the query methods. Most queries look only at a given MAC list, but
 * isAllFailed and fileCheckOk scan every AP in the map.
 */
package com.elranex.eap.monitor.monitor.upgrade;

import com.elranex.eap.util.upgrade.UpgradeErrorCode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class UpgradeStatus {
	private static Logger logger = LoggerFactory.getLogger(UpgradeStatus.class);
	private static ConcurrentHashMap<String, Status> upgradeStatusMap = new ConcurrentHashMap<String, Status>();
	
	public static ConcurrentHashMap<String, Status> getUpdateStatusMap() {
		return upgradeStatusMap;
	}
	public static void setUpdateStatusMap(ConcurrentHashMap<String, Status> updateStatusMap) {
		UpgradeStatus.upgradeStatusMap = updateStatusMap;
	}
	public static void setStatus(String apMac, Status status) {
		upgradeStatusMap.put(apMac, status);
	}
	/**
	 * A null or empty list does nothing.
	 */
	public static void remove(List<String> upgradeList){
		if(!CollectionUtils.isEmpty(upgradeList)){
			for(String mac:upgradeList){
				upgradeStatusMap.remove(mac);
			}
		}
	}
	public static void reset() {
		getUpdateStatusMap().clear();
	}
	/**
	 * Failures count as finished too; an empty list returns true.
	 */
	public static boolean isFinished(List<String> upgradeList){
		for(String mac:upgradeList){
			if(upgradeStatusMap.get(mac)==null){
				return false;
			}
		}
		return true;
	}
	public static boolean isSuccess(String apMac){
		// Only FILE_CHECK_OK counts; FILE_SAME_VERSION does not.
		return upgradeStatusMap.get(apMac)==Status.FILE_CHECK_OK ? true : false;	
	}
	public static boolean isAllFailed(){
		// Copies the values as a snapshot; an empty map counts as all failed.
		List <Status> fileCheckList = new ArrayList<Status>(getUpdateStatusMap().values());
		if (!CollectionUtils.isEmpty(fileCheckList)) {
			for (Status status : fileCheckList) {
				if (status == Status.FILE_CHECK_OK) {
					return false;
				}
			}
		}
		return true;	
	}
	public static boolean exist(String apMac){
		return upgradeStatusMap.get(apMac)!=null ? true : false;	
	}
	/**
	 * A MAC listed twice is counted twice.
	 */
	public static int countFinished(List<String> upgradeList){
		int count = 0;
		for(String mac:upgradeList){
			if(upgradeStatusMap.get(mac) != null){
				count++ ;
			}
		}
		return count;
	}
	
	/**
	 * MACs with no status are skipped; every other status maps to one UpgradeErrorCode message,
	 * and FILE_SEND_FAIL takes the error form.
	 */
	public static List<String> getFinishedList(List<String> macList) {
		List<String> finishList = new ArrayList<String>();
		if(!CollectionUtils.isEmpty(macList)){
			for(String mac:macList){
				Status status = upgradeStatusMap.get(mac);
				if (status != null) {
					if (status.equals(Status.FILE_CHECK_OK)) {
						finishList.add(UpgradeErrorCode.errorMessage(0, false, mac));
					} else if (status.equals(Status.FILE_CHECK_FAIL)) {
						finishList.add(UpgradeErrorCode.errorMessage(-1, false, mac));
					} else if (status.equals(Status.FILE_SAME_VERSION)) {
						finishList.add(UpgradeErrorCode.errorMessage(50002, false, mac));
					} else {
						finishList.add(UpgradeErrorCode.errorMessage(null, true, mac));
					}
				}
			}
		}
		return finishList;
	}
	public static boolean sendOk(String mac) {
		Status status = upgradeStatusMap.get(mac);
		// An AP with no status yet is not counted as sent.
		if (status == null) {
			return false;
		}
		return !status.equals(Status.FILE_SEND_FAIL);
	}
	public static boolean fileCheckOk() {
		// True on an empty map; false once any AP has FILE_CHECK_FAIL.
		List <Status> fileCheckList = new ArrayList<Status>(getUpdateStatusMap().values());
		if (!CollectionUtils.isEmpty(fileCheckList)) {
			for (Status status : fileCheckList) {
				if (status == Status.FILE_CHECK_FAIL) {
					return false;
				}
			}
		}
		return true;
	}
	
	public enum Status{
		FILE_CHECK_OK, FILE_CHECK_FAIL, FILE_SEND_FAIL, FILE_SAME_VERSION
	}
}
