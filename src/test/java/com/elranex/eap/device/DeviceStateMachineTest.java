/*
 * Feeds events to a device through knock and checks, after each step, both the resulting
 * DeviceStatus and which events reached dispatch. Recorder subclasses AbstractDevice so that
 * dispatch, instead of notifying listeners, appends the type of each event that gets through to a
 * list, and an event that knock drops never appears there. Each test builds its own Recorder, so
 * state and recorded events do not carry over between tests.
 */
package com.elranex.eap.device;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.junit.Assert.assertThat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.elranex.eap.domain.message.Message;
import com.elranex.eap.domain.message.TimeoutType;

/**
 * The adoption states of one AP (DeviceContext knocks each event on its device): which event moves
 * which state, and which events are dropped before any listener sees them.
 */
public class DeviceStateMachineTest {

    /** A device that records the events that reach its listeners. */
    static class Recorder extends AbstractDevice {
        /**
         * Event types in the order dispatch received them; an event that knock drops leaves no
         * entry, which is what the assertions on seen measure.
         */
        final List<EventType> seen = new ArrayList<>();

        /**
         * A fixed device id, so every Event built by on and timeout carries the id of this device.
         */
        Recorder() {
            setDeviceId("AA-BB-CC-00-11-55");
        }

        /**
         * The test only needs to know that an event got through, not what listeners would do with
         * it, so dispatch just records the type.
         */
        @Override
        public void dispatch(Event event) {
            seen.add(event.getType());
        }

        /**
         * Knocks one event per type, in argument order, each with no message, and returns this so
         * that calls chain.
         */
        Recorder on(EventType... types) {
            for (EventType type : types) {
                knock(new Event(type, getDeviceId(), null));
            }
            return this;
        }

        /**
         * The reason travels as a Message of TimeoutType, and it matters: an adopt timeout while
         * CONNECTING returns to PENDING, while a pending timeout while CONNECTED is dropped.
         */
        Recorder timeout(TimeoutType reason) {
            knock(new Event(EventType.EVENT_TIMEOUT, getDeviceId(), new Message(TimeoutType.class, reason)));
            return this;
        }

        DeviceStatus state() {
            return getDeviceState().getState();
        }
    }

    @Test
    public void discoveryAdoptAndAdoptSuccessLeadFromInitToConnected() {
        // Discovery alone takes a new device to PENDING.
        Recorder ap = new Recorder().on(EventType.EVENT_DISCOVERY);
        assertThat(ap.state(), equalTo(DeviceStatus.PENDING));
        ap.on(EventType.EVENT_ADOPT);
        assertThat(ap.state(), equalTo(DeviceStatus.CONNECTING));
        // EVENT_INFO in CONNECTED still reaches dispatch and keeps the state, so four events are
        // seen and the last one is INFO.
        ap.on(EventType.EVENT_ADOPT_SUCCESS, EventType.EVENT_INFO);
        assertThat(ap.state(), equalTo(DeviceStatus.CONNECTED));
        assertThat(ap.seen, equalTo(Arrays.asList(EventType.EVENT_DISCOVERY, EventType.EVENT_ADOPT,
                EventType.EVENT_ADOPT_SUCCESS, EventType.EVENT_INFO)));
    }

    @Test
    public void aFailedOrTimedOutAdoptionGoesBackToPending() {
        Recorder failed = new Recorder().on(EventType.EVENT_DISCOVERY, EventType.EVENT_ADOPT, EventType.EVENT_ADOPT_FAIL);
        assertThat(failed.state(), equalTo(DeviceStatus.PENDING));
        Recorder late = new Recorder().on(EventType.EVENT_DISCOVERY, EventType.EVENT_ADOPT).timeout(TimeoutType.ADOPT_TIMEOUT);
        assertThat(late.state(), equalTo(DeviceStatus.PENDING));
        // Index 2 is the third event after DISCOVERY and ADOPT, so the adopt timeout itself was
        // dispatched, not only the state changed.
        assertThat(late.seen.get(2), equalTo(EventType.EVENT_TIMEOUT));
    }

    @Test
    public void eventsThatDoNotFitTheStateReachNoListener() {
        // In PENDING only discovery gets through; info, setting, portal query, adopt success and a
        // connected timeout all leave both the state and the seen list unchanged.
        Recorder pending = new Recorder().on(EventType.EVENT_DISCOVERY,
                EventType.EVENT_INFO, EventType.EVENT_SETTING, EventType.EVENT_PORTAL_QUERY, EventType.EVENT_ADOPT_SUCCESS)
                .timeout(TimeoutType.CONNECTED_TIMEOUT);
        assertThat(pending.state(), equalTo(DeviceStatus.PENDING));
        assertThat(pending.seen, equalTo(Arrays.asList(EventType.EVENT_DISCOVERY)));

        // A repeated discovery and adopt while CONNECTING are both dropped, so only the first two
        // events are seen.
        Recorder connecting = new Recorder().on(EventType.EVENT_DISCOVERY, EventType.EVENT_ADOPT,
                EventType.EVENT_DISCOVERY, EventType.EVENT_ADOPT);
        assertThat(connecting.state(), equalTo(DeviceStatus.CONNECTING));
        assertThat(connecting.seen.size(), equalTo(2));

        // Once CONNECTED, a second adopt, an adopt failure and a pending timeout are all dropped,
        // leaving DISCOVERY, ADOPT and ADOPT_SUCCESS as the three seen events.
        Recorder connected = new Recorder().on(EventType.EVENT_DISCOVERY, EventType.EVENT_ADOPT,
                EventType.EVENT_ADOPT_SUCCESS, EventType.EVENT_ADOPT, EventType.EVENT_ADOPT_FAIL)
                .timeout(TimeoutType.PENDING_TIMEOUT);
        assertThat(connected.state(), equalTo(DeviceStatus.CONNECTED));
        assertThat(connected.seen.size(), equalTo(3));
    }

    @Test
    public void aConnectedApIsDisconnectedByTimeoutOrForgetAndPendingAgainOnDiscovery() {
        // A connected timeout takes a connected AP to DISCONNECTED, and a later discovery brings
        // it back to PENDING as for a new device.
        Recorder lost = new Recorder().on(EventType.EVENT_DISCOVERY, EventType.EVENT_ADOPT, EventType.EVENT_ADOPT_SUCCESS)
                .timeout(TimeoutType.CONNECTED_TIMEOUT);
        assertThat(lost.state(), equalTo(DeviceStatus.DISCONNECTED));
        lost.on(EventType.EVENT_DISCOVERY);
        assertThat(lost.state(), equalTo(DeviceStatus.PENDING));

        // Forgetting a connected AP ends in DISCONNECTED as well.
        Recorder forgotten = new Recorder().on(EventType.EVENT_DISCOVERY, EventType.EVENT_ADOPT,
                EventType.EVENT_ADOPT_SUCCESS, EventType.EVENT_FORGET);
        assertThat(forgotten.state(), equalTo(DeviceStatus.DISCONNECTED));
    }
}
