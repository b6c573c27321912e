/*
 * Custom queries over client documents. They trim the oldest records, rank active clients by
 * traffic in the current thread's site, find clients whose lastSeen falls outside a window, look
 * up names and reset live counters. Methods that read SiteHolder.getThreadSite() limit results to
 * that site; the others act across all sites.
 */
package com.elranex.eap.monitor.monitor.repo.impl;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.monitor.monitor.repo.ClientRepositoryCustom;
import com.elranex.eap.repo.filter.FilterRepository;

import java.util.List;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

import static org.springframework.data.domain.Sort.Direction.ASC;
import static org.springframework.data.domain.Sort.Direction.DESC;
import static org.springframework.data.mongodb.core.query.Criteria.where;

@Repository
public class ClientRepositoryCustomImpl extends FilterRepository<Client>
    implements ClientRepositoryCustom {

    @Override
    public List<Client> getAndClearOldest(int clientNum) {
        // Sorting by lastSeen ascending means the clientNum least recently seen clients are
        // removed and returned.
        Query query = new Query()
            .with(new Sort(ASC, "lastSeen"))
            .limit(clientNum);
        return mongoTemplate.findAllAndRemove(query, Client.class);
    }

    @Override
    public List<Client> getTopTraffic(int count) {
        Query query = new Query();
        query.addCriteria(where("site").is(SiteHolder.getThreadSite()));
        query.addCriteria(where("isActive").is(true));
        query.with(new Sort(DESC, "totalTraffic"));
        query.limit(count);
        return mongoTemplate.find(query, Client.class);
    }

    @Override
    public Client getTopTraffic() {
        // Delegates with a limit of 1 and returns the active client with the most traffic, or null
        // when there is none.
        List<Client> clients = getTopTraffic(1);
        if (clients == null || clients.isEmpty()) {
            return null;
        }
        return clients.get(0);
    }

    @Override
    public List<Client> getTimeoutClientList(long lastSeen, int preRequestInterval) {
        Query query = new Query();
        query.addCriteria(where("isActive").is(true));
        Criteria criteria = new Criteria();
        // Selects active clients whose lastSeen lies outside a window around the given lastSeen.
        // With lastSeen 1000 and interval 60, values up to 940 or from 1060 match, while 941 to
        // 1059 do not.
        criteria.orOperator(where("lastSeen").lte(lastSeen - preRequestInterval),
            where("lastSeen").gte(lastSeen + (preRequestInterval)));
        query.addCriteria(criteria);
        List<Client> openClientList = mongoTemplate.find(query, Client.class);

        return openClientList;
    }

    @Override
    public String getNameByMacAndSite(String mac, String site) {
        Query query = new Query();
        query.addCriteria(where("mac").is(mac));
        query.addCriteria(where("site").is(site));
        query.fields().include("name");
        Client client = mongoTemplate.findOne(query, Client.class);

        if(client == null) {
            return null;
        }

        return client.getName();
    }

    @Override
    public void clearRunTimeData() {
        // Marks every active client inactive and zeroes download, upload, duration and
        // totalTraffic, writing them as long values.
        Query query = new Query();
        query.addCriteria(where("isActive").is(true));
        Update updateTrafficsAndClients = new Update();
        updateTrafficsAndClients.set("isActive", false);
        updateTrafficsAndClients.set("download", 0L);
        updateTrafficsAndClients.set("upload", 0L);
        updateTrafficsAndClients.set("duration", 0L);
        updateTrafficsAndClients.set("totalTraffic", 0L);
        mongoTemplate.updateMulti(query, updateTrafficsAndClients, Client.class);
    }
}
