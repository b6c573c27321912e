/*
 * Pairs one address entry with its filter, naming the filter by both id and name. It also holds
 * the entry's own id, its address text and a description. All values are stored as given.
 */
package com.elranex.eap.web.monitor.globalsetting.pageinfo;

public class MacAddressInfo {

    /**
     * index is a separate Integer from addressId, so the two can differ. Both read null until set.
     */
    private Integer index;
    private Integer filterId;
    private String filterName;
    private Integer addressId;
    /**
     * address is plain text. This class enforces no format, whether dash or colon separated.
     */
    private String address;
    private String description;

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public Integer getFilterId() {
        return filterId;
    }

    public void setFilterId(Integer filterId) {
        this.filterId = filterId;
    }

    public String getFilterName() {
        return filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    public Integer getAddressId() {
        return addressId;
    }

    public void setAddressId(Integer addressId) {
        this.addressId = addressId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
