package com.elranex.eap.device.listener;

import com.elranex.eap.device.Event;
import com.elranex.eap.device.EventListener;
import com.elranex.eap.domain.message.Message;

public abstract class AbstractListener implements EventListener {

	protected abstract void perform(Event event);

	@Override
	public void handle(Event event) {
		if (check(event)) {
			perform(event);
		}
	}

	protected abstract Message newResponsed();

	// Makes sure the event carries a response message before it is performed
	private boolean check(Event event) {
		if (event.getOut() == null) {
			Message out = newResponsed();
			event.setOut(out);
		}
		// Always true, so perform runs for every event.
		return true;
	}
}
