// Stand-in for AMap's 2D map SDK: where the map camera looks (its centre; no zoom is drawn).
package com.amap.api.maps2d.model;

public class CameraPosition {
    public final LatLng target;

    public CameraPosition(LatLng target) {
        this.target = target;
    }
}
