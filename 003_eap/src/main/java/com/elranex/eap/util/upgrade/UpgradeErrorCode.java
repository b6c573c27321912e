/*
 * Maps an AP upgrade outcome to a user-facing message.
 */
package com.elranex.eap.util.upgrade;

public class UpgradeErrorCode {
    public static final int ERR_UNSUPPORT_VER = 50002;
    public static final int ERR_FILE_CHECK_FAIL = -1;
    public static final int ERR_NO_ERROR = 0;

    /**
     * A send failure wins over any error code; otherwise 0 means success, 50002 means the same
     * version, and every other code, including -1, gets the file-check message. A null errorCode
     * throws NullPointerException when unboxed for the switch.
     */
    public static String errorMessage(Integer errorCode, boolean sendFail, String apMac) {
        if (sendFail) {
            return String.format("AP %s upgrade failed : failed to send file, please check network.", apMac);
        }

        switch (errorCode) {
            case ERR_NO_ERROR:
                return String.format("AP %s upgrade successfully.", apMac);
            case ERR_UNSUPPORT_VER:
                return String.format("AP %s upgrade failed : The current version is the same with the upgrade file.", apMac);
            default:
                return String.format("AP %s upgrade failed : file check failed, please select a correct file.", apMac);
        }
    }
}
