/*
 * Holds a rate-limit setting: an on/off flag plus download and upload limits kept as longs. The
 * @Range rules bound both limits to 0..10240000 only when a Bean Validation validator checks the
 * object; the setters and the three-argument constructor store any value unchecked.
 */
package com.elranex.eap.domain.globalsetting.bean;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.hibernate.validator.constraints.Range;

public class RateLimit {

    private boolean enable;

    @Range(min = 0, max = 10240000, message = "Value of downLimit is from 0 to 10240000")
    private long   downLimit;

    @Range(min = 0, max = 10240000, message = "Value of upLimit is from 0 to 10240000")
    private long   upLimit;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public long getDownLimit() {
        return downLimit;
    }

    public void setDownLimit(long downLimit) {
        this.downLimit = downLimit;
    }

    public long getUpLimit() {
        return upLimit;
    }

    public void setUpLimit(long upLimit) {
        this.upLimit = upLimit;
    }

    public RateLimit() {
    }

    public RateLimit(boolean enable, long downLimit, long upLimit) {
        super();
        this.enable = enable;
        this.downLimit = downLimit;
        this.upLimit = upLimit;
    }

    @Override
    public String toString() {
        // Builds the text by reflection over all fields, so fields added later show up without
        // editing this method.
        return ToStringBuilder.reflectionToString(this);
    }

}
