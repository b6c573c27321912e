/*
 * Empty base type that AlertHandler and LogHandler extend.
 */
package com.elranex.eap.monitor.monitor.event.handler;

import com.elranex.eap.monitor.monitor.event.EventListener;

public abstract class AbstractHandler implements EventListener {

}
