/*
 * Turns an AP upgrade reply code into a user-facing message or a ResErrorCode, and the two methods
 * apply the same rule. A failed file transfer wins over any code; otherwise 0 means success, 50002
 * means the AP already runs that version, and every other code, including FAILED_CODE, is reported
 * as an incorrect firmware file.
 */
package com.elranex.eap.util.upgrade;

import com.elranex.eap.multicontrol.ResErrorCode;

public class UpgradeMessages {
    public static final int FAILED_CODE = -1;
    public static final int SUCCESS_CODE = 0;
    public static final int SAME_VERSION_CODE = 50002;

    public static String getUpgradeMessage(Integer code, boolean fileFailed, String name) {
        // When fileFailed is true, code is never read, so a null code is allowed only in that
        // case; otherwise unboxing it for the switch throws NullPointerException.
        if (fileFailed) {
            return String.format("AP %s upgrade failed : failed to send file, please check network.", name);
        } else {
            String msgs = null;
            switch(code) {
                case SUCCESS_CODE:
                    msgs = String.format("The upgrade file has been issued to the AP %s .The AP will upgrade and restart automatically. Please wait without any operation.", name);
                    break;
                case SAME_VERSION_CODE:
                    msgs = String.format("AP %s upgrade failed : The current version is the same with the upgrade file.", name);
                    break;
                // Any unlisted code, for example -1, lands here as a file-check failure.
                default:
                    msgs = String.format("AP %s upgrade failed : file check failed, please select a correct file.", name);
            }

            return msgs;
        }
    }

    /**
     * Mirrors getUpgradeMessage branch for branch, so a change to one mapping needs the same
     * change here.
     */
    public static ResErrorCode getUpgradeErrorCode(Integer code, boolean fileFailed) {
        if (fileFailed) {
            return ResErrorCode.UPGRADE_SEND_FILE_NETWORK_ERROR;
        } else {
            ResErrorCode errorCode = null;
            switch(code) {
                case SUCCESS_CODE:
                    errorCode = ResErrorCode.OK;
                    break;
                case SAME_VERSION_CODE:
                    errorCode = ResErrorCode.UPGRADE_UNSUPPORT_VER_ERROR;
                    break;
                default:
                    errorCode = ResErrorCode.UPGRADE_INCORRECT_FIRMWARE;
            }

            return errorCode;
        }
    }
}
