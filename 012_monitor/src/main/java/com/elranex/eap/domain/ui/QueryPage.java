package com.elranex.eap.domain.ui;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * One page of a list query. The page number starts at 0, as in Spring Data's PageRequest.
 */
public class QueryPage {

    /**
     * Grid sets it to the requested page minus one, never below 0.
     */
    private int page;
    private int size;

    public QueryPage() {
    }

    public QueryPage(int page, int size) {
        this.page = page;
        this.size = size;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
