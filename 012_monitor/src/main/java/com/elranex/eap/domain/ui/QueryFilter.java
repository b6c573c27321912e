package com.elranex.eap.domain.ui;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * One condition of a list query: a field name, a value and how the field is compared with the
 * value. The repositories turn it into a MongoDB criteria.
 */
public class QueryFilter {

    private String filterName;
    private Object filterValue;
    private FilterType filterType;

    /**
     * Leaves all three fields null; the setters must fill them before the filter is used.
     */
    public QueryFilter() {
    }

    /**
     * An equality condition.
     */
    public QueryFilter(String filterName, Object filterValue) {
        // Same as the three-argument form with FilterType.eq.
        this(filterName, filterValue, FilterType.eq);
    }

    public QueryFilter(String filterName, Object filterValue, FilterType filterType) {
        this.filterName = filterName;
        this.filterValue = filterValue;
        this.filterType = filterType;
    }

    public String getFilterName() {
        return filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    public Object getFilterValue() {
        return filterValue;
    }

    public void setFilterValue(Object filterValue) {
        this.filterValue = filterValue;
    }

    public FilterType getFilterType() {
        return filterType;
    }

    public void setFilterType(FilterType filterType) {
        this.filterType = filterType;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    /**
     * How the field is compared with the value: equal, less/greater (or equal), regular
     * expression match, or presence of the field.
     */
    public enum FilterType {
        /**
         * like takes a regular expression, not a SQL pattern. Grid.initSearch quotes its text for
         * this reason.
         */
        eq, lt, lte, gt, gte, like, exists
    }
}
