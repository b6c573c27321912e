/*
 * Tests ClientService with fakes set into its fields. An AP with status 0 is returned for every
 * ApServiceI call. The RecordServiceI fake keeps the last record passed to refreshRecord and
 * returns it from getRecord when asked for PENDING, so each operation sees what the one before it
 * stored.
 */
package com.elranex.eap.monitor.monitor.service.impl;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThat;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;

import com.elranex.eap.Fakes;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.domain.eapsetting.ClientControl;
import com.elranex.eap.domain.record.SettingRecord;
import com.elranex.eap.monitor.monitor.repo.ClientRepository;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.record.service.RecordServiceI;

/**
 * Client operations for an AP that is not connected: queued in the AP's pending setting record.
 */
public class ClientServiceTest {

    /**
     * The queued entry as it must appear in the record's JSON content, for the MAC that send uses
     * and operation 0.
     */
    private static final String BLOCK = "{\"clientMac\":\"11-22-33-44-55-66\",\"operation\":0}";

    private SettingRecord record;

    @After
    public void noSite() {
        // The site is held per thread, so it is cleared here to keep it from reaching the next
        // test.
        SiteHolder.setThreadSite(null);
    }

    void send(ClientService service, int operation) {
        ClientControl cc = new ClientControl();
        cc.setClientMac("11-22-33-44-55-66");
        cc.setOperation(operation);
        service.sendClientOperation(cc, null);
    }

    @Test
    public void aRepeatedBlockForAnOfflineApStaysQueuedAndAnUnblockCancelsIt() {
        SiteHolder.setThreadSite("site-a");
        Ap ap = new Ap();
        ap.setMac("AA-BB-CC-DD-EE-01");
        ap.setStatus(0);
        ClientService service = new ClientService();
        Fakes.set(service, "clientRepo", Fakes.of(ClientRepository.class, (m, a) -> null));
        Fakes.set(service, "apService", Fakes.of(ApServiceI.class, (m, a) -> Collections.singletonList(ap)));
        Fakes.set(service, "recordService", Fakes.of(RecordServiceI.class, (m, a) -> {
            if (m.equals("refreshRecord")) {
                record = (SettingRecord) a[0];
            }
            return m.equals("getRecord") && a[1] == SettingRecord.SettingStatus.PENDING ? record : null;
        }));

        send(service, 0);
        // A second, identical block must not add a second entry: the list holds BLOCK exactly
        // once.
        send(service, 0);
        assertThat(record.getContent(), containsString("\"clientOperation\":[" + BLOCK + "]"));
        send(service, 1);
        // Operation 1 after a queued block removes the whole clientOperation key, not just the
        // entry.
        assertThat(record.getContent(), not(containsString("clientOperation")));
    }

    @Test
    public void aReconnectForAClientWhoseApWasRemovedSendsNothing() {
        SiteHolder.setThreadSite("site-a");
        Client client = new Client();
        client.setMac("11-22-33-44-55-66");
        client.setApMac("AA-BB-CC-DD-EE-02");
        ClientService service = new ClientService();
        Fakes.set(service, "clientRepo", Fakes.of(ClientRepository.class, (m, a) -> client));
        // Every ApServiceI call returns null, so no AP is found for the client's AP MAC, and
        // reconnect must still report success.
        Fakes.set(service, "apService", Fakes.of(ApServiceI.class, (m, a) -> null));

        assertTrue(service.reconnect("11-22-33-44-55-66").isSuccess());
    }
}
