/*
 * Service contract for listing and counting entities by page, sort, AND filters and OR search
 * filters. The getList overloads take subsets of these parts, and the Grid overloads take all of
 * them from one grid object.
 */
package com.elranex.eap.service;

import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;

import java.util.List;

public interface FilterServiceI<T> {
	public List<T> getList(QueryPage queryPage);
    
    public List<T> getList(QueryPage queryPage, QuerySort sort);
    
    public List<T> getList(QueryPage queryPage, List<QueryFilter> andFilters, List<QueryFilter> orFilters);
    
    public List<T> getList(QueryPage queryPage, QuerySort sort, List<QueryFilter> andFilters, List<QueryFilter> orFilters);

    public List<T> getList(Grid<?> grid);

    public long count(List<QueryFilter> andFilters, List<QueryFilter> orFilters);
    
    public long count(Grid<?> grid);
}
