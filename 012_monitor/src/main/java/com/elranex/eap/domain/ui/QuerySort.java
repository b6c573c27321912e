/*
 * Grid fills this holder from a request: a sortName of "name, mac" with order "DESC" gives
 * direction desc and keys ["name", "mac"], blanks trimmed and empty parts dropped.
 */
package com.elranex.eap.domain.ui;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * The order of a list query: one direction for one or more fields, the first field sorting first.
 */
public class QuerySort {

    private SortDirection sortDirection;
    private String[] sortKey;

    public QuerySort() {
    }

    /**
     * With no keys passed, sortKey is an empty array; only the no-argument constructor leaves it
     * null.
     */
    public QuerySort(SortDirection sortDirection, String... sortKey) {
        this.sortDirection = sortDirection;
        // A passed array is stored itself, not copied, so a caller changing that array later
        // changes this sort too.
        this.sortKey = sortKey;
    }

    public SortDirection getSortDirection() {
        return sortDirection;
    }

    public void setSortDirection(SortDirection sortDirection) {
        this.sortDirection = sortDirection;
    }

    public String[] getSortKey() {
        return sortKey;
    }

    public void setSortKey(String... sortKey) {
        this.sortKey = sortKey;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    public enum SortDirection {
        asc, desc
    }
}
