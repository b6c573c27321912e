/*
 * Callback that receives an Ap and a parsed LogEvent so it can copy AP details into the event.
 */
package com.elranex.eap.eventlog;

import com.elranex.eap.domain.eap.Ap;

public interface ApEventHandler {
    void run(Ap ap, LogEvent event);
}
