// Stand-in for AMap's 2D map SDK: the map's control settings (taken, nothing is drawn).
package com.amap.api.maps2d;

public class UiSettings {
    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
