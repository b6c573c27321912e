package com.elranex.eap.query;

import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;

import java.util.List;

/**
 * 列表查询接口
 */
public interface ListQuery<T> {

    /**
     * 获取列表数据
     */
    List<T> getList(QueryPage page);

    /**
     * 获取排序后的列表数据
     */
    List<T> getList(QueryPage page, QuerySort sort);

    /**
     * 获取列表数据
     */
    List<T> getList(QueryPage page, List<QueryFilter> filters, List<QueryFilter> searchFilters);

    /**
     * 获取排序后的列表数据
     */
    List<T> getList(QueryPage page, QuerySort sort, List<QueryFilter> filters, List<QueryFilter> searchFilters);

    /**
     * 获取列表数据
     */
    List<T> getList(Grid<?> grid);

    /**
     * 统计数量
     */
    long count(List<QueryFilter> filters, List<QueryFilter> searchFilters);

    /**
     * 统计数量
     */
    long count(Grid<?> grid);
}
