package com.elranex.eap.util;

/**
 * event category and level names.
 */
public final class EventCategory {

    /**
     * AP category.
     */
    public static final String apType = "AP";

    /**
     * Client category.
     */
    public static final String clientType = "Client";

    /**
     * System category.
     */
    public static final String systemType = "System";

    /**
     * alert level.
     */
    public static final String alertType = "Alert";

    /**
     * information level.
     */
    public static final String informationType = "Information";

    /**
     * notice level.
     */
    public static final String noticeType = "Notice";

    /**
     * status level.
     */
    public static final String statusType = "Status";

    /**
     * operation log.
     */
    public static final String operationType = "Operation";

    /**
     * LAN device.
     */
    public static final String lanType = "LAN";

    /**
     * WLAN device.
     */
    public static final String wlanType = "WLAN";

}
