package com.elranex.eap.task;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Each flow entry is its own task: a second load of a flow leaves the first one's routing as it was. */
public class TaskFlowTest {

    @Test
    public void aFlowLoadedTwiceKeepsItsOwnChains() {
        TaskFlow first = new TaskFlow("/xml/startup-tasks.xml");
        new TaskFlow("/xml/startup-tasks.xml");
        assertEquals(2, first.getTask(first.getFirstTaskId()).getChains().size());
    }
}
