/*
 * Decides whether a stored database version may be used with the running software version: both
 * strings are parsed as three-part versions and compared as integers.
 */
package com.elranex.eap.util.system;

import com.elranex.eap.util.CommonUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompatibleUtil {
    private static final Logger logger = LoggerFactory.getLogger(CompatibleUtil.class);

    public static boolean isCompatible(String dbVersion, String softVersion) {
        try {
            int dbVer = CommonUtils.parseThreePartVersion(dbVersion);
            int softVer = CommonUtils.parseThreePartVersion(softVersion);

            // A negative parse result marks an invalid version, so either bad string counts as
            // incompatible.
            if (dbVer < 0 || softVer < 0) {
                logger.warn("Invalid dbVersion {} or invalid softVersion {}.", dbVersion, softVersion);
                return false;
            }

            // dbVersion is no more than softVersion means it's not to downgrade
            if (softVer < dbVer) {
                return false;
            }

            return true;
        } catch (Exception ex) {
            // Any exception during parsing is logged and reported as incompatible instead of being
            // thrown.
            logger.warn(ex.toString(), ex);
            return false;
        }
    }
}
