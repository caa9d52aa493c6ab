/*
 * Pairs a relay id with an app id and compares routes by both values, so a route can key maps and
 * be stored in sets.
 */
package com.huawei.it.eip.ump.common.protocol.body;

public class RouteInfo {

    private String relayId;
    private String appId;

    public RouteInfo() {
    }

    public RouteInfo(String relayId, String appId) {
        this.relayId = relayId;
        this.appId = appId;
    }

    public String getRelayId() {
        return relayId;
    }

    public void setRelayId(String relayId) {
        this.relayId = relayId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof RouteInfo) {
            RouteInfo routeInfo = (RouteInfo) obj;
            // Any null id on either side makes the result false. The other object's ids are
            // checked first, so equals is never called on a null.
            if (routeInfo.relayId == null || routeInfo.appId == null) {
                return false;
            }
            return routeInfo.relayId.equals(this.relayId) && routeInfo.appId.equals(this.appId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // For relay "r1" and app "a1" this hashes the string "r1_a1".
        return (this.relayId + "_" + this.appId).hashCode();
    }

    @Override
    public String toString() {
        return "RouteInfo{" +
                "relayId='" + relayId + '\'' +
                ", appId='" + appId + '\'' +
                '}';
    }
}
