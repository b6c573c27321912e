/*
 * Serves MAC address entries through the filter-service API. Only the four-argument getList and
 * count query MacAddressRepository.getByFilters; the three shorter getList overloads return null
 * without querying.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

import com.elranex.eap.domain.globalsetting.MacAddress;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.service.impl.AbstractFilterService;
import com.elranex.eap.monitor.globalsetting.repo.MacAddressRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("macAddressService")
public class MacAddressService extends AbstractFilterService<MacAddress> implements com.elranex.eap.monitor.globalsetting.service.MacAddressService {

    @Autowired
    private MacAddressRepository macAddressRepository;

    /**
     * Returns null for any input; only the four-argument overload reads data.
     */
    public List<MacAddress> getList(QueryPage qp) {
        return null;
    }

    public List<MacAddress> getList(QueryPage qp, QuerySort qs) {
        return null;
    }

    public List<MacAddress> getList(QueryPage qp, List<QueryFilter> filters, List<QueryFilter> searchFilters) {
        return null;
    }

    public List<MacAddress> getList(QueryPage qp, QuerySort qs, List<QueryFilter> filters, List<QueryFilter> searchFilters) {
        // An empty result is returned as null, so callers must check for null.
        List<MacAddress> macAddressList = macAddressRepository.getByFilters(qp, qs, filters, searchFilters);
        if (macAddressList == null || macAddressList.isEmpty()) {
            return null;
        }
        return macAddressList;
    }

    @Override
    public long count(List<QueryFilter> filters, List<QueryFilter> searchFilters) {
        List<MacAddress> macAddressList = macAddressRepository.getByFilters(null, null, filters, searchFilters);
        // A null repository result counts as 0; otherwise every matching row is fetched and
        // counted in memory.
        return macAddressList != null ? macAddressList.size() : 0;
    }

}
