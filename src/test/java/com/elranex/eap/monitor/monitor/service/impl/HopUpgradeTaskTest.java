/*
 * Runs HopUpgradeTask on its own thread with two hops of one AP each. A handler registered for
 * upgrade events records the MAC list of each broadcast. Hop 1's AP is expected first. Because
 * that AP never reports, hop 0's AP must follow within the upgrade timeout plus a 10 s margin.
 */
package com.elranex.eap.monitor.monitor.service.impl;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.junit.Assert.assertThat;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import com.elranex.eap.controller.Controller;
import com.elranex.eap.device.DeviceContext;
import com.elranex.eap.device.Event;
import com.elranex.eap.device.EventType;
import com.elranex.eap.device.handler.AbstractEventHandler;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.domain.message.UpgradeMsg;
import com.elranex.eap.monitor.monitor.upgrade.UpgradeTimeoutTask;

/**
 * The mesh upgrade, hop by hop: the MAC lists it broadcasts, as the device layer receives them.
 */
public class HopUpgradeTaskTest {

    /** Records the MAC list of each upgrade broadcast. */
    public static class Broadcasts extends AbstractEventHandler {
        /**
         * Static because the handler is registered by class and the test holds no instance of it.
         * A blocking queue lets the test thread wait for each broadcast.
         */
        static final BlockingQueue<List<String>> sent = new LinkedBlockingQueue<>();

        @Override
        protected void handleEvent(Event event) {
            sent.add(((UpgradeMsg) event.getIn().getMessageContent()).getMacList());
        }

        @Override
        protected Message createMessage() {
            return null;
        }
    }

    @After
    public void stopped() {
        // The controller flag and the system property are global, so they are reset to keep them
        // from reaching other tests.
        Controller.setStarted(false);
        System.clearProperty("eap.home");
    }

    @Test
    public void aHopWhoseApNeverReportsHoldsTheNextHopOnlyForTheUpgradeTimeout() throws Exception {
        System.setProperty("eap.home", new File("home").getAbsolutePath());
        Controller.setStarted(true);
        DeviceContext.eventRegister(EventType.EVENT_UPGRADE, Broadcasts.class);
        Map<Integer, Set<String>> byHop = new HashMap<>();
        byHop.put(1, Collections.singleton("AA-BB-CC-DD-EE-01"));
        byHop.put(0, Collections.singleton("AA-BB-CC-DD-EE-02"));
        Thread task = new Thread(new HopUpgradeTask(null, byHop, new byte[1]));
        // A daemon thread, so a task left waiting does not keep the test JVM alive.
        task.setDaemon(true);
        task.start();

        // The first broadcast, carrying hop 1's MAC, must arrive within 5 s.
        assertThat(Broadcasts.sent.poll(5, TimeUnit.SECONDS), equalTo(Collections.singletonList("AA-BB-CC-DD-EE-01")));
        // AA-BB-CC-DD-EE-01 never reports a file-check status
        assertThat(Broadcasts.sent.poll(UpgradeTimeoutTask.getTimeoutMillis() + 10000L, TimeUnit.MILLISECONDS),
                equalTo(Collections.singletonList("AA-BB-CC-DD-EE-02")));
    }
}
