// Stand-in for AMap's 2D map SDK: the app's source of the map's own location.
package com.amap.api.maps2d;

public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    /** What activate is handed; the app passes it no location (the stand-in draws no location dot). */
    interface OnLocationChangedListener {
    }
}
