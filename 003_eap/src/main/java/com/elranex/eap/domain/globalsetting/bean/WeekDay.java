package com.elranex.eap.domain.globalsetting.bean;

/**
 * Day of the week; ordinal() is the weekday sent to the AP, Sunday being 0.
 */
public enum WeekDay {
    /**
     * Sun must stay first, so that ordinal() gives 0 for Sunday and 6 for Saturday.
     */
    Sun, Mon, Tue, Wed, Thu, Fri, Sat
}
