// Stand-in for AMap's location SDK: a location result (error code 0 = a fix; otherwise no coordinates).
package com.amap.api.location;

import android.location.Location;

/**
 * Adds only an error code, an address and a city to Location; AMap's class has more, such as
 * getProvince and getErrorInfo.
 */
public class AMapLocation extends Location {
    private int errorCode;
    private String address;
    private String city;

    public AMapLocation(String provider) {
        super(provider);
    }

    public AMapLocation(Location location) {
        super(location);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }
}
