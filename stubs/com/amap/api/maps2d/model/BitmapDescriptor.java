// Stand-in for AMap's 2D map SDK: a marker icon (none is drawn, so it holds nothing).
package com.amap.api.maps2d.model;

public class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
