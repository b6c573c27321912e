/*
 * Tracks per-AP upgrade results in a shared static map, where a key first holds a shared pending
 * marker and later a real OperationResult. markPending registers a key, and putResult records its
 * outcome; the timeout task also calls putResult when a key expires. The poll methods hand out
 * each finished result once by removing it from the map. A key absent from the map counts as
 * finished.
 */
package com.elranex.eap.monitor.monitor.upgrade;

import com.elranex.eap.domain.global.OperationResult;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleUpgradeResult {

    private static ConcurrentHashMap<String, OperationResult> results = new ConcurrentHashMap<>();
    /**
     * One marker instance is shared by every pending key; pending is detected by comparing a value
     * against it with equals.
     */
    private static final OperationResult pendingResult = new OperationResult();
    private static Logger logger = LoggerFactory.getLogger(SingleUpgradeResult.class);

    public static ConcurrentHashMap<String, OperationResult> getResults() {
        return results;
    }

    public static void setResults(ConcurrentHashMap<String, OperationResult> results) {
        SingleUpgradeResult.results = results;
    }

    public static void markPending(String mac){
        results.put(mac, pendingResult);
    }

    public static void putResult(String mac, OperationResult result) {
        results.put(mac, result);
    }

    public static boolean hasResult(String mac) {
        return results.containsKey(mac);
    }

    public static boolean isResultsEmpty() {
        return results.isEmpty();
    }

    /**
     * Removes and returns the first non-pending entry in the map's iteration order, which has no
     * defined order; returns null when the map is empty or every entry is pending.
     */
    public static OperationResult pollFinishedResult() {

        for (Map.Entry<String, OperationResult> entry : results.entrySet()) {
            if (!entry.getValue().equals(pendingResult)) {
                return results.remove(entry.getKey());
            }
        }

        return null;
    }

    /**
     * Emptiness is read before polling, because arguments evaluate left to right. So allFinished
     * is true only when the map was already empty, and then the result is null; the call that
     * removes the last entry still reports false.
     */
    public static UpgradeResult pollUpgradeResult() {
        return new UpgradeResult(isResultsEmpty(), pollFinishedResult());
    }

    public static boolean isFinished(String mac) {
        boolean finished = false;
        OperationResult or = results.get(mac);
        if (or != null){
            if(!or.equals(pendingResult)){
                finished = true;
            }
        }else {
            finished = true;
        }

        return finished;
    }

    /**
     * Three outcomes. A finished entry is removed and returned with true. A pending entry stays,
     * and the pending marker is returned with false. An absent key gives true with null.
     */
    public static UpgradeResult pollResult(String mac) {
        boolean finished = false;
        OperationResult or = results.get(mac);
        if (or != null){
            if(!or.equals(pendingResult)){
                or = results.remove(mac);
                finished = true;
            }
        }else {
            finished = true;
        }

        return new UpgradeResult(finished, or);
    }

    public static class UpgradeResult {
        private boolean allFinished;
        private OperationResult result;

        public boolean isAllFinished() {
            return allFinished;
        }

        public void setAllFinished(boolean allFinished) {
            this.allFinished = allFinished;
        }

        public OperationResult getResult() {
            return result;
        }

        public void setResult(OperationResult result) {
            this.result = result;
        }

        public UpgradeResult() {
        }

        public UpgradeResult(boolean allFinished, OperationResult result) {
            this.allFinished = allFinished;
            this.result = result;
        }
    }
}
