package com.elranex.eap.domain.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.builder.ToStringBuilder;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * One page of a list as the web pages show it: the rows, the total number of rows that match,
 * and the page asked for. Built from the page's QueryData, it also carries what the repositories
 * need to read the page: QueryPage, QuerySort, the filters (all must match) and the search
 * filters (any may match).
 */
public class Grid<T> {

    /**
     * As requested, counted from 1; queryPage holds the same page counted from 0.
     */
    private int currentPage;
    private int currentPageSize;
    private long totalRows;
    private List<T> data;

    private QueryData queryData;
    private QueryPage queryPage;
    private QuerySort querySort;
    /**
     * Never null: the setters replace null with an empty list, so callers can add without
     * checking.
     */
    private List<QueryFilter> filters = new ArrayList<QueryFilter>();
    private List<QueryFilter> searchFilters = new ArrayList<QueryFilter>();

    public Grid() {
    }

    /**
     * Page (from 1) and size, sort fields (comma separated sortName) and order ("desc", else
     * ascending) are taken from the request. A size of 0 or less reads all rows.
     */
    public Grid(QueryData queryData) {
        this.queryData = queryData;
        if (queryData == null) {
            // With no request, page, size and sort stay unset and both filter lists stay empty.
            return;
        }
        this.currentPage = queryData.getCurrentPage();
        this.currentPageSize = queryData.getCurrentPageSize();
        if (currentPageSize > 0) {
            // Converts to 0-based: page 3 of size 20 becomes QueryPage(2, 20), skipping 40 rows.
            // Page 0 or below reads the first page. With size 0 or less, queryPage stays null.
            this.queryPage = new QueryPage(Math.max(currentPage - 1, 0), currentPageSize);
        }
        String sortName = queryData.getSortName();
        if (sortName != null && !sortName.trim().isEmpty()) {
            List<String> keys = new ArrayList<String>();
            // Blank parts are dropped: " name, ,time" gives the keys name and time.
            for (String key : sortName.split(",")) {
                if (!key.trim().isEmpty()) {
                    keys.add(key.trim());
                }
            }
            // One direction for all keys. Anything but "desc", in any case and including null,
            // sorts ascending.
            QuerySort.SortDirection direction = "desc".equalsIgnoreCase(queryData.getSortOrder())
                    ? QuerySort.SortDirection.desc : QuerySort.SortDirection.asc;
            // A sortName of only commas, such as ",", still gives a QuerySort, with no keys.
            this.querySort = new QuerySort(direction, keys.toArray(new String[keys.size()]));
        }
    }

    /**
     * Adds one equality filter for each entry of the map; null values are skipped.
     */
    public void initFilters(Map<String, Object> filterMap) {
        if (filterMap == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : filterMap.entrySet()) {
            if (entry.getValue() != null) {
                filters.add(new QueryFilter(entry.getKey(), entry.getValue(), QueryFilter.FilterType.eq));
            }
        }
    }

    /**
     * Adds one filter that all rows must match.
     */
    public void initFilters(String filterName, Object filterValue, QueryFilter.FilterType filterType) {
        filters.add(new QueryFilter(filterName, filterValue, filterType));
    }

    /**
     * Rows match the search when any of the given fields contains the search text (taken
     * literally). An empty search text adds nothing.
     */
    public void initSearch(String searchKey, String... fields) {
        if (searchKey == null || searchKey.isEmpty() || fields == null) {
            return;
        }
        // Quoted so regex characters match literally: "a.b" matches only "a.b", not "axb".
        String regex = Pattern.quote(searchKey);
        for (String field : fields) {
            // One like filter per field, all in searchFilters, so a match in any field is enough.
            searchFilters.add(new QueryFilter(field, regex, QueryFilter.FilterType.like));
        }
    }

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

    public long getTotalRows() {
        return totalRows;
    }

    public void setTotalRows(long totalRows) {
        this.totalRows = totalRows;
    }

    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        this.data = data;
    }

    /**
     * The query parts are left out of the JSON, so the page gets only the page number, size, total
     * and rows.
     */
    @JsonIgnore
    public QueryData getQueryData() {
        return queryData;
    }

    @JsonIgnore
    public QueryPage getQueryPage() {
        return queryPage;
    }

    public void setQueryPage(QueryPage queryPage) {
        this.queryPage = queryPage;
    }

    @JsonIgnore
    public QuerySort getQuerySort() {
        return querySort;
    }

    public void setQuerySort(QuerySort querySort) {
        this.querySort = querySort;
    }

    @JsonIgnore
    public List<QueryFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<QueryFilter> filters) {
        this.filters = filters == null ? new ArrayList<QueryFilter>() : filters;
    }

    @JsonIgnore
    public List<QueryFilter> getSearchFilters() {
        return searchFilters;
    }

    public void setSearchFilters(List<QueryFilter> searchFilters) {
        this.searchFilters = searchFilters == null ? new ArrayList<QueryFilter>() : searchFilters;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
