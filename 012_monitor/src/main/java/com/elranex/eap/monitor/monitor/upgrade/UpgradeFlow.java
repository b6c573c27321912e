/*
 * Drives one upgrade for an AP group from file sending through flash writing and reboot, reporting
 * progress as OperationResult entries under apId. runUpgrade polls FileCheckRegistry until every
 * listed key has a status, and fails if none of them checked OK. Otherwise it counts down an
 * estimated write time and then a fixed reboot wait. Progress and outcomes go into two static
 * maps, read through getSendResult and getFinalResult, and only when trackStatus is true.
 */
package com.elranex.eap.monitor.monitor.upgrade;

import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.util.upgrade.UpgradeMessages;
import com.elranex.eap.util.upgrade.ApSendingFileStore;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * 升级完整流程
 */
public class UpgradeFlow {

    private static final int REBOOT_WAIT_SECONDS = 60;
    private static final int BYTES_PER_BLOCK = 65536;
    private static final double BLOCK_TIME_FACTOR = 0.27;
    private static final int DEFAULT_COUNT = 1;
    private static ConcurrentHashMap<String, OperationResult> sendResults = new ConcurrentHashMap<>();
    // 升级写 Flash 返回结果
    private static ConcurrentHashMap<String, OperationResult> finalResults = new ConcurrentHashMap<>();

    private static final Logger logger = LoggerFactory.getLogger(UpgradeFlow.class);

    /**
     * 估算升级时间，单位秒
     */
    public static long estimateUpgradeSeconds(long firmwareLength){
        // Whole block count times 0.27 seconds, truncated: 1,000,000 bytes gives 15 blocks and 4
        // seconds, and any file under 65536 bytes gives 0.
        long xModem = firmwareLength / BYTES_PER_BLOCK;
        return (long) (xModem * BLOCK_TIME_FACTOR);
    }

    public static long getRebootWaitSeconds() {
        return REBOOT_WAIT_SECONDS;
    }

    public static void runUpgrade(String apId,
                                  List<String> loginedAps,
                                  byte[] firmware,
                                  boolean trackStatus) throws Exception {

        // Same estimate as estimateUpgradeSeconds: 6,553,600 bytes is 100 blocks, and 100 * 0.27
        // gives 27 seconds.
        int estimatedSeconds = (int) (firmware.length / BYTES_PER_BLOCK * BLOCK_TIME_FACTOR);
        int uploadDuration = 0;
        int totalApCount = loginedAps.size();
        int progress = 0;
        int writeDuration = 0;
        // Only tracked runs first clear the previous results and the statuses of these keys.
        if (trackStatus){
            resetUpgrade(apId, loginedAps);
        }

        // Used for the single-AP send check; loginedAps must not be empty, or get(0) throws.
        String singleMac = loginedAps.get(0);

        while (progress < 100) {

            while (!FileCheckRegistry.hasAllStatuses(loginedAps)) {
                Thread.sleep(1000);
                int finishedCount = FileCheckRegistry.countStatuses(loginedAps);
                int displayCount = finishedCount;
                // Shows the AP being sent as one past those already reported: with 3 APs and 1
                // status, the message reads 2 / 3.
                if (0 <= finishedCount && finishedCount < loginedAps.size()) {
                    displayCount = finishedCount + DEFAULT_COUNT;
                } else {
                    displayCount = finishedCount;
                }

                // Before the first tick computes a value, progress is shown as 1.
                putSendResult(apId, new OperationResult(true, null, new UpgradeInfo<String>(null, "Sending file of " + displayCount + " / " + totalApCount + "...", progress == 0 ? DEFAULT_COUNT : progress)), trackStatus);
                Thread.sleep(1000);
                uploadDuration += 1;
                // The denominator grows with elapsed time, so progress stays below 100 while
                // sending: after 10 ticks with 27 estimated seconds, 1000 / 97 gives 10.
                progress = ((uploadDuration * 100) / (uploadDuration + estimatedSeconds + REBOOT_WAIT_SECONDS));

                List<String> responseResultList = FileCheckRegistry.buildResultList(loginedAps);
                boolean singleSendOk = FileCheckRegistry.isSendOk(singleMac);
                if (!CollectionUtils.isEmpty(responseResultList)) {

                    // Goes on when no stored status anywhere is FILE_CHECK_FAIL or when
                    // ApSendingFileStore.existSendingFileAp() is true; otherwise the run stops
                    // with a check-failed message.
                    if (FileCheckRegistry.noFileCheckFail() || ApSendingFileStore.existSendingFileAp()) {
                        // Tracked runs publish the partial results and keep waiting for the rest,
                        // except for a single AP whose send failed, which ends with an error.
                        if (trackStatus) {
                            OperationResult result = new OperationResult(true, "success", responseResultList);
                            putSendResult(apId, result, trackStatus);
                            putFinalResult(apId, result, trackStatus);
                            if (loginedAps.size() == 1 && !singleSendOk) {
                                String errorMessage = UpgradeMessages.getUpgradeMessage(null, true, singleMac);
                                putSendResult(apId, new OperationResult(false, errorMessage, null), trackStatus);
                                return;
                            }
                        } else {
                            // Untracked runs return at the first reported status, and the result
                            // written here is dropped because trackStatus is false.
                            if (singleSendOk) {
                                putSendResult(apId, new OperationResult(true, null), trackStatus);
                                return;
                            } else {
                                String errorMessage = UpgradeMessages.getUpgradeMessage(null, true, singleMac);
                                putSendResult(apId, new OperationResult(false, errorMessage, null), trackStatus);
                                return;
                            }
                        }
                    } else {
                        putSendResult(apId, new OperationResult(false, "File check failed, please select a correct file.", null), trackStatus);
                        return;
                    }
                }
            }

            // return send result
            OperationResult result = new OperationResult(true, "success", FileCheckRegistry.buildResultList(loginedAps));
            // Reached once every listed key has a status; the full list becomes both the send
            // result and the final result.
            putSendResult(apId, result, trackStatus);
            putFinalResult(apId, result, trackStatus);

            Thread.sleep(1000 * 2);

            // Reads statuses of the MACs in loginedAps only, so a check OK from another upgrade
            // does not keep this one going.
            if (noFileCheckOk(loginedAps)) {
                result = new OperationResult(false, "fail");
                putSendResult(apId, result, trackStatus);
                putFinalResult(apId, result, trackStatus);
                return;
            }

            // the total used for progress stays fixed once sending has finished
            int sendSeconds = uploadDuration;
            // sendSeconds fixes the sending time, so the denominator stays at sendSeconds +
            // estimate + 60 for both later phases. With 10 and 27, writing ends at 37 / 97, which
            // is 38 percent.
            int xModemSeconds = estimatedSeconds;
            while (xModemSeconds > 0) {
                Thread.sleep(1000 * 1);
                uploadDuration++;
                xModemSeconds--;
                progress = ((uploadDuration * 100) / (sendSeconds + estimatedSeconds + REBOOT_WAIT_SECONDS));
                putSendResult(apId, new OperationResult(true, null, new UpgradeInfo<String>(null, "Writing flash...", progress)), trackStatus);
            }

            xModemSeconds = REBOOT_WAIT_SECONDS;
            // The reboot countdown brings uploadDuration up to exactly the denominator, so
            // progress first reaches 100 on the last tick.
            while (xModemSeconds > 0) {
                Thread.sleep(1000 * 1);
                uploadDuration++;
                xModemSeconds--;
                progress = ((uploadDuration * 100) / (sendSeconds + estimatedSeconds + REBOOT_WAIT_SECONDS));
                putSendResult(apId, new OperationResult(true, null, new UpgradeInfo<String>(null, "Rebooting...", progress)), trackStatus);
                if(progress >= 100){
                    break;
                }
            }

            putSendResult(apId, new OperationResult(true, null), trackStatus);

            return;
        }
    }

    /**
     * Unlike FileCheckRegistry.noFileCheckOk, this checks only the given keys; an empty list gives
     * true.
     */
    private static boolean noFileCheckOk(List<String> macs) {
        for (String mac : macs) {
            if (FileCheckRegistry.isFileCheckOk(mac)) {
                return false;
            }
        }
        return true;
    }

    public static OperationResult getSendResult(String uniKey){
        return sendResults.get(uniKey);}

    /**
     * Untracked runs write nothing, so getSendResult keeps any earlier value for that key.
     */
    public static void putSendResult(String uniKey, OperationResult result, boolean trackStatus){
        if (trackStatus) {
            sendResults.put(uniKey, result);
        }
    }

    public static OperationResult getFinalResult(String uniKey){
        return finalResults.get(uniKey);
    }

    public static void putFinalResult(String uniKey, OperationResult result, boolean trackStatus){
        if (trackStatus) {
            finalResults.put(uniKey, result);
        }
    }

    /**
     * Clears the results under apId and the statuses under each AP key, so the wait in runUpgrade
     * sees only fresh reports.
     */
    public static void resetUpgrade(String apId,
                                    List<String> loginedAps) {
        sendResults.remove(apId);
        finalResults.remove(apId);

        FileCheckRegistry.removeFileStatuses(loginedAps);
    }
}
