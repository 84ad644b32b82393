/*
 * A region of the match filter; a list of these is kept as JSON in the pref "FilterInfo".
 */
package com.zendaza.argo.Model;

public class RegionItem {

    private String regionId;
    private String regionName;
    private String filterId;

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    public void setFilterId(String filterId) {
        this.filterId = filterId;
    }
}
