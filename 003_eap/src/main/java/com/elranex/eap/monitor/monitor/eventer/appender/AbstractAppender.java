/*
 * Common base for appenders, adding nothing beyond a no-argument constructor.
 */
package com.elranex.eap.monitor.monitor.eventer.appender;

import com.elranex.eap.monitor.monitor.eventer.Appender;

public abstract class AbstractAppender implements Appender {

    public AbstractAppender() {
        super();
    }

}
