package com.elranex.eap.domain.site;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A site: its display name, the generated siteName that other records refer to, and whether it is
 * the system default site.
 */
@Document(collection = "site")
public class Site {

    @Id
    private String id;
    private String name;
    /**
     * Other records refer to sites by this value. The constructor leaves it null, so it must be
     * set before saving.
     */
    @Indexed
    private String siteName;
    private boolean systemDefault;
    // Only for the page: the site the user visited last.
    @Transient
    private boolean lastVisited;
    // Only for the page: the site is selected.
    @Transient
    private boolean selected;

    public Site() {
    }

    public Site(String name, boolean systemDefault) {
        this.name = name;
        this.systemDefault = systemDefault;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public boolean isSystemDefault() {
        return systemDefault;
    }

    public void setSystemDefault(boolean systemDefault) {
        this.systemDefault = systemDefault;
    }

    public boolean isLastVisited() {
        return lastVisited;
    }

    public void setLastVisited(boolean lastVisited) {
        this.lastVisited = lastVisited;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
