/*
 * Spring Data repository for client history records with String ids. The finders select by site,
 * by client MAC or by both, and ClientHistoryRepositoryCustom adds the filtered and clearing
 * queries.
 */
package com.elranex.eap.monitor.monitor.repo;

import com.elranex.eap.domain.eap.ClientHistory;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ClientHistoryRepository extends ClientHistoryRepositoryCustom,
        CrudRepository<ClientHistory, String>, PagingAndSortingRepository<ClientHistory, String> {

    List<ClientHistory> findBySite(String site);

    List<ClientHistory> findByClientMac(String clientMac);

    List<ClientHistory> findByClientMacAndSite(String clientMac, String site);
}
