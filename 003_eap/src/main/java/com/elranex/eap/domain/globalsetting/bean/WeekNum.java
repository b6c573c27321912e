package com.elranex.eap.domain.globalsetting.bean;

/**
 * Which week of the month; ordinal() + 1 (1 to 5) is the count sent to the AP.
 */
public enum WeekNum {
    /**
     * The order fixes the count: First gives 1 and Last gives 5.
     */
    First, Second, Third, Fourth, Last
}
