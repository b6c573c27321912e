package com.elranex.eap.domain.ui;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * The list request a page sends: the page wanted (from 1) and its size, the sort field(s) and
 * order ("asc" or "desc"), the search text and the filter values by field name.
 */
public class QueryData {

    /**
     * Page 1 when the request gives none. The size defaults to 0, which Grid reads as all rows.
     */
    private int currentPage = 1;
    private int currentPageSize;
    private String sortName;
    private String sortOrder;
    private String searchKey;
    private Map<String, Object> filters = new HashMap<String, Object>();

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getCurrentPageSize() {
        return currentPageSize;
    }

    public void setCurrentPageSize(int currentPageSize) {
        this.currentPageSize = currentPageSize;
    }

    public String getSortName() {
        return sortName;
    }

    public void setSortName(String sortName) {
        this.sortName = sortName;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    /**
     * Never null: an empty map when the request sends no filter.
     */
    public Map<String, Object> getFilters() {
        return filters;
    }

    public void setFilters(Map<String, Object> filters) {
        // Null is replaced with an empty map, so getFilters keeps its never-null rule.
        this.filters = filters == null ? new HashMap<String, Object>() : filters;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
