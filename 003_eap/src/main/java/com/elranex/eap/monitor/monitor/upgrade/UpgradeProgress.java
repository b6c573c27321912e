/*
 * Reports upgrade progress by polling UpgradeStatus about every two seconds until every MAC has a
 * status. It then counts down estimated flash-write and reboot phases in one-second ticks. Results
 * go into the static upgradeOr and fileOr fields, which callers read through the getters.
 * refreshUpgradeProgress blocks its thread for the whole run, and its reset at start clears both
 * fields and the shared status map.
 */
package com.elranex.eap.monitor.monitor.upgrade;

import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.util.upgrade.ApSendingFileStore;
import com.elranex.eap.util.upgrade.UpgradeErrorCode;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class UpgradeProgress {
	
	private static final int REBOOT_TIME = 60;
	/**
	 * Flash time is whole 64 KiB blocks times 0.27 s: an 8 MiB file is 128 blocks, 34.56, cast to
	 * 34 s. Integer division runs first, so a file under 64 KiB gives 0 s.
	 */
	private static final int FLASH_BLOCK = 64 * 1024;
	private static final double FLASH_BLOCK_TIME = 0.27;
	private static final int SLEEP_TIME = 1;

	private static OperationResult upgradeOr = null;
	private static OperationResult fileOr = null;
	
	private static final Logger logger = LoggerFactory.getLogger(UpgradeProgress.class);
	
	public static void refreshUpgradeProgress(List<String> macList, byte[] binFile,
			boolean isBatch) throws Exception {
		int writeFlashTime = (int)(binFile.length / FLASH_BLOCK * FLASH_BLOCK_TIME);
		int total = macList.size();
		int percent = 0, time = 0, transferTime = 0;
		resetUpgradeContext();
		// Only the first MAC is used for send checks; an empty list throws
		// IndexOutOfBoundsException here.
		String mac = macList.get(0);
		if (percent < 100) {
			while (!UpgradeStatus.isFinished(macList)) {
				Thread.sleep(1000L);
				int finishCount = UpgradeStatus.countFinished(macList);
				// The count shown is at least 1, so the message reads "1 / total" before any AP
				// reports.
				finishCount = finishCount == 0 ? 1 : finishCount;
				OperationResult or = new OperationResult(true, null,
						new UpgradeInfo(null, "Sending file of " + finishCount + " / " + total + "...",
								percent == 0 ? 1 : percent));
				setUpgradeOr(or);
				Thread.sleep(1000L);
				time++;
				// While sending, the denominator grows with time, so percent rises but stays below
				// 100: time 10, flash 34, reboot 60 gives 1000 / 104 = 9.
				percent = time * 100 / (time + writeFlashTime
						+ REBOOT_TIME);
				List<String> finishList = UpgradeStatus.getFinishedList(macList);
				boolean sendOk = UpgradeStatus.sendOk(mac);
				if (!CollectionUtils.isEmpty(finishList)) {
					// Fails the whole upgrade if any AP failed the file check and no AP is still
					// sending.
					if (!UpgradeStatus.fileCheckOk() && !ApSendingFileStore.existSendingFileAp()) {
						or = new OperationResult(false, 
								"File check failed, please select a correct file.", null);
						setUpgradeOr(or);
						return;
					}
					// A non-batch upgrade ends at the first finished status, failing only if the
					// first MAC's send failed.
					if (!isBatch) {
						if (!sendOk) {
							String errorMsg = UpgradeErrorCode.errorMessage(null, true, mac);
							or = new OperationResult(false, errorMsg, null);
							setUpgradeOr(or);
							return;
						} else {
							or = new OperationResult(true, null);
							setUpgradeOr(or);
							return;
						}
					} else {
						// Batch mode publishes the per-AP messages and keeps polling; only a
						// one-AP batch whose send failed stops early.
						or = new OperationResult(true, "success", finishList);
						setUpgradeOr(or);
						setFileOr(or);
						if (macList.size() == 1 && !sendOk) {
							String errorMsg = UpgradeErrorCode.errorMessage(null, true, mac);
							or = new OperationResult(false, errorMsg, null);
							setUpgradeOr(or);
							return;
						}
					}
				}
			}
			OperationResult or = new OperationResult(true, "success", UpgradeStatus.getFinishedList(macList));
			setUpgradeOr(or);
			setFileOr(or);
			Thread.sleep(2000L);
			// isAllFailed scans every status in the map, not only macList.
			if (UpgradeStatus.isAllFailed()) {
				or = new OperationResult(false, "fail");
				setUpgradeOr(or);
				setFileOr(or);
				return;
			} else {
				// Freezing transferTime fixes the denominator, so percent climbs to 100 at the
				// last reboot tick: with 10, 34 and 60, the end of flash writing at time 44 shows
				// 42.
				transferTime = time;
				for (int i = writeFlashTime; i > 0; i--) {
					Thread.sleep(1000L);
					time++;
					percent = time * 100 / (transferTime + writeFlashTime + REBOOT_TIME);
					or = new OperationResult(true, null, 
							new UpgradeInfo(null, "Writing flash...", percent));
					setUpgradeOr(or);
				}
				for (int i = REBOOT_TIME; i > 0; i--) {
					Thread.sleep(1000L);
					time++;
					percent = time * 100 / (transferTime + writeFlashTime + REBOOT_TIME);
					or = new OperationResult(true, null, 
							new UpgradeInfo(null, "Rebooting...", percent));
					setUpgradeOr(or);
					if (percent >= 100) break;
				}
				// A final success with no info marks completion.
				or = new OperationResult(true, null);
				setUpgradeOr(or);
				return;
			}
		}
	}
	
	public static OperationResult getUpgradeOr() {
		return upgradeOr;
	}

	public static void setUpgradeOr(OperationResult upgradeOr) {
		UpgradeProgress.upgradeOr = upgradeOr;
	}

	public static OperationResult getFileOr() {
		return fileOr;
	}

	public static void setFileOr(OperationResult fileOr) {
		UpgradeProgress.fileOr = fileOr;
	}

	/**
	 * Also clears UpgradeStatus, wiping statuses of any other upgrade in progress.
	 */
	public static void resetUpgradeContext() {
		upgradeOr = null;
		fileOr = null;
		UpgradeStatus.reset();
	}
}
