/*
 * Implements the two Grid-based ListQuery methods by unpacking the grid's page, sort, filters and
 * search filters and passing them to the four-argument getList and the two-argument count, which
 * subclasses must still supply.
 */
package com.elranex.eap.query.support;

import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.query.ListQuery;

import java.util.List;

public abstract class AbstractListQuery<T> implements ListQuery<T> {

    public AbstractListQuery() {
    }

    /**
     * 获取列表数据
     */
    @Override
    public List<T> getList(Grid<?> grid) {
        return getList(grid.getQueryPage(), grid.getQuerySort(), grid.getFilters(),grid.getSearchFilters());
    }

    /**
     * 统计数量
     */
    @Override
    public long count(Grid<?> grid) {
        return count(grid.getFilters(),grid.getSearchFilters());
    }


}
