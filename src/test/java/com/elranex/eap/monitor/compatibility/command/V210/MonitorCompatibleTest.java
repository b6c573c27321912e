/*
 * Runs MonitorCompatible for an install and checks that an old client record is moved onto the
 * site that findBySystemDefault returns, then saved. Every bean the migration may look up is
 * registered by name in a Spring context put into WebApplicationContextHolder. Each bean is a fake
 * of its interface, and its lambda answers each call by method name.
 */
package com.elranex.eap.monitor.compatibility.command.V210;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.springframework.web.context.support.StaticWebApplicationContext;

import com.elranex.eap.Fakes;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.domain.site.Site;
import com.elranex.eap.monitor.compatibility.OperationType;
import com.elranex.eap.monitor.globalsetting.service.WlanGroupServiceI;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.monitor.monitor.repo.ClientHistoryRepository;
import com.elranex.eap.monitor.monitor.repo.ClientRepository;
import com.elranex.eap.monitor.monitor.repo.LogRepository;
import com.elranex.eap.monitor.monitor.repo.MapRepository;
import com.elranex.eap.monitor.monitor.repo.RogueRepository;
import com.elranex.eap.monitor.monitor.repo.StatLifeClientRepository;
import com.elranex.eap.monitor.monitor.repo.StatRADailyRepository;
import com.elranex.eap.monitor.monitor.repo.StatRAHourlyRepository;
import com.elranex.eap.repo.site.SiteRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

/**
 * The monitoring data of a database from before sites is moved onto the default site, the
 * connected-client records with the rest.
 */
public class MonitorCompatibleTest {

    @After
    public void noContext() {
        // The holder and the thread's site are static or per-thread state, so they are reset here
        // to keep them from reaching the next test.
        WebApplicationContextHolder.setWebApplicationContext(null);
        SiteHolder.setThreadSite(null);
    }

    @Test
    public void clientsMoveToTheDefaultSite() {
        Site site = new Site();
        // Only the name is set, so the "Default" expected on the client can only come from the
        // site name.
        site.setSiteName("Default");
        Client client = new Client();
        client.setSite("old");
        AtomicReference<Object> savedClients = new AtomicReference<>();
        StaticWebApplicationContext spring = new StaticWebApplicationContext();
        spring.refresh();
        Object[][] beans = {{"siteRepository", SiteRepository.class}, {"clientRepository", ClientRepository.class},
                {"apRepository", ApRepository.class}, {"statLifeClientRepository", StatLifeClientRepository.class},
                {"statRADailyRepository", StatRADailyRepository.class}, {"statRAHourlyRepository", StatRAHourlyRepository.class},
                {"logRepository", LogRepository.class}, {"mapRepository", MapRepository.class},
                {"clientHistoryRepository", ClientHistoryRepository.class}, {"rogueRepository", RogueRepository.class},
                {"wlanGroupService", WlanGroupServiceI.class}};
        for (Object[] bean : beans) {
            // Worked out outside the lambda so that each fake knows whether it is the
            // ClientRepository one: only that fake records saves and returns the client from
            // findAll.
            boolean clients = bean[1] == ClientRepository.class;
            spring.getBeanFactory().registerSingleton((String) bean[0], Fakes.of((Class<?>) bean[1], (name, args) -> {
                if (clients && name.equals("save")) {
                    savedClients.set(args[0]);
                }
                // Every fake returns the default site from findBySystemDefault. Any other find
                // method gives an empty list, so the one client is the only record to move, and
                // all other calls return null.
                return name.equals("findBySystemDefault") ? site
                        : clients && name.equals("findAll") ? Collections.singletonList(client)
                        : name.startsWith("find") ? Collections.emptyList() : null;
            }));
        }
        WebApplicationContextHolder.setWebApplicationContext(spring);

        new MonitorCompatible(OperationType.Install).dbCompatible();

        // Both checks pass only if the same client object was changed in place and then saved as a
        // one-element list.
        assertEquals("Default", client.getSite());
        assertEquals(Collections.singletonList(client), savedClients.get());
    }
}
