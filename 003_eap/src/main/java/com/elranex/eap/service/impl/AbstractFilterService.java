/*
 * Implements both Grid overloads by unpacking the grid's page, sort, filters and search filters
 * into the four-argument getList and two-argument count, which subclasses provide.
 */
package com.elranex.eap.service.impl;

import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.service.FilterServiceI;

import java.util.List;

public abstract class AbstractFilterService<T> implements FilterServiceI<T> {
	
	@Override
    public List<T> getList(Grid<?> grid) {
        return this.getList(grid.getQueryPage(), grid.getQuerySort(), grid.getFilters(), grid.getSearchFilters());
    }

    @Override
    public long count(Grid<?> grid) {
        return this.count(grid.getFilters(), grid.getSearchFilters());
    }

}
