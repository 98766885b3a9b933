// Stand-in for the Baidu location SDK's BDLocation: the fix LocationClient delivers, with the
// getters MainActivity reads.
package com.baidu.location;

public class BDLocation {
    double latitude;
    double longitude;
    String describe;
    String addrStr;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** "在X附近", X taken from the platform geocoder's address for the fix. */
    public String getLocationDescribe() {
        return describe;
    }

    public String getAddrStr() {
        return addrStr;
    }
}
