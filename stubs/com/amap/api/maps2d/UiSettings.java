// Stand-in for AMap's 2D map SDK: the map's control settings (kept, nothing is drawn).
package com.amap.api.maps2d;

public class UiSettings {
    private boolean myLocationButtonEnabled;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        this.myLocationButtonEnabled = enabled;
    }
}
