/*
 * Keeps one listener per class: the first request builds it with the class's no-argument
 * constructor, and later requests return that same instance.
 */
package com.elranex.eap.device.listener;

import java.util.HashMap;
import java.util.Map;

public class EventListenerFactory {
	
	private static Map<Class<? extends AbstractListener>, AbstractListener> listenerMap = new HashMap<Class<? extends AbstractListener>, AbstractListener>();
	
	public static AbstractListener getListenerByClass(Class<? extends AbstractListener> clazz) throws InstantiationException, IllegalAccessException{
		if(listenerMap.containsKey(clazz)){
			return listenerMap.get(clazz);
		}else{
			// If construction throws, the exception reaches the caller and nothing is cached.
			AbstractListener listener=clazz.newInstance();
			listenerMap.put(clazz, listener);
			return listener;
		}
	}
	
}
