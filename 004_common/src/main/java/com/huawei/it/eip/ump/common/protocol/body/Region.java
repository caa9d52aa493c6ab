/*
 * Names a location by a dc string and a zone string and compares locations by both. A comparison
 * succeeds only when both sides pass isValid, so a region with an empty dc or zone equals no
 * region, not even itself.
 */
package com.huawei.it.eip.ump.common.protocol.body;

import com.alibaba.fastjson.annotation.JSONField;
import com.huawei.it.eip.ump.common.util.CommonUtils;

public class Region {
    private String dc;
    private String zone;
    
    public Region(String dc, String zone) {
        this.dc = dc;
        this.zone = zone;
    }

    public String getDc() {
        return dc;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    /**
     * Excluded from JSON output. For dc "dc1" and zone "z1" the name is "dc1_z1", and null parts
     * appear as "null".
     */
    @JSONField(serialize = false)
    public String getRegionName() {
        return this.dc + "_" + this.zone;
    }

    @JSONField(serialize = false)
    public boolean isValid() {
        return CommonUtils.isNotEmpty(dc) && CommonUtils.isNotEmpty(zone);
    }

    public boolean dcEquals(Region region) {
        // Returns false unless both regions are valid, even when the dc values match.
        if (region.isValid() && isValid()) {
            return this.getDc().equals(region.getDc());
        }
        return false;
    }
    public boolean zoneEquals(Region region) {
        if (region.isValid() && isValid()) {
            return this.getZone().equals(region.getZone());
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Region) {
            Region region = (Region) obj;
            return this.dcEquals(region) && this.zoneEquals(region);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Agrees with equals, because equal regions share dc and zone and so produce the same
        // region name.
        return this.getRegionName().hashCode();
    }

    @Override
    public String toString() {
        return "Region [dc=" + dc + ", zone=" + zone + "]";
    }
    
    
}
