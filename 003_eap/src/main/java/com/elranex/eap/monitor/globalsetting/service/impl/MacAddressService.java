/*
 * Serves MAC address records for a table view that is filtered, sorted and paged, through a single
 * repository query, getByFilters. The count runs the same query without a page or a sort and takes
 * the size of what comes back.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

import com.elranex.eap.domain.globalsetting.MacAddress;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.monitor.globalsetting.repo.MacAddressRepository;
import com.elranex.eap.monitor.globalsetting.service.MacAddressServiceI;
import com.elranex.eap.service.impl.AbstractFilterService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("macAddressService")
public class MacAddressService extends AbstractFilterService<MacAddress> implements MacAddressServiceI{

    @Autowired
    private MacAddressRepository macAddressRepository;

    @Override
    public List<MacAddress> getList(QueryPage queryPage) {
        return null;
    }

    @Override
    public List<MacAddress> getList(QueryPage queryPage, QuerySort querySort) {
        return null;
    }

    @Override
    public List<MacAddress> getList(QueryPage queryPage, List<QueryFilter> filters, List<QueryFilter> searchFilters) {
        return null;
    }

    @Override
    public List<MacAddress> getList(QueryPage queryPage, QuerySort querySort, List<QueryFilter> filters,
            List<QueryFilter> searchFilters) {

        // The repository applies the page, the sort, the filters and the search filters in one
        // call, and this method passes its arguments through unchanged.
        List<MacAddress> macAddressList;
        macAddressList = macAddressRepository.getByFilters(queryPage,querySort,filters,searchFilters);

        // A null or empty result becomes null, not an empty list, so callers must test for null
        // before they iterate.
        if (macAddressList != null && !macAddressList.isEmpty()) {
            return macAddressList;
        }
        return null;
    }

    @Override
    public long count(List<QueryFilter> filters, List<QueryFilter> searchFilters) {
        List<MacAddress> macAddressList;
        // The page and sort arguments are null here because only the number of matches matters.
        // The size of the returned list is the count, and a null list counts as 0.
        macAddressList = macAddressRepository.getByFilters(null,null,filters,searchFilters);
        if(macAddressList != null)
            return macAddressList.size();
        return 0;
    }

}
