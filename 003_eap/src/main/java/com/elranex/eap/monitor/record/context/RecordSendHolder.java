package com.elranex.eap.monitor.record.context;

import com.elranex.eap.monitor.record.tracker.StatusTracker;

/**
 * Whether an AP has a setting record to send. The flag is the one the inform handler and the
 * configuration send task read (StatusTracker), so a record saved here is sent with the AP's next
 * inform.
 */
public class RecordSendHolder {

    public static void noRecord(String apMac){
        StatusTracker.clearFlag(apMac);
    }

    public static void hasRecord(String apMac){
        StatusTracker.setFlag(apMac);
    }

    /**
     * A MAC never registered through noRecord or hasRecord reads as false, so nothing is sent for
     * it.
     */
    public static boolean needSend(String apMac){
        return StatusTracker.isFlagged(apMac);
    }
}
