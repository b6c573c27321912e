package com.elranex.eap.domain.globalsetting.bean;

/**
 * Month of a recurring time; ordinal() + 1 is the month number sent to the AP.
 */
public enum Month {
    /**
     * Reordering or inserting constants changes every month number; Jan gives 1 and Dec gives 12.
     */
    Jan, Feb, Mar, Apr, May, Jun, Jul, Aug, Sep, Oct, Nov, Dec
}
