// Stand-in for AMap's location SDK: the client, over Android's LocationManager (newest last known location of GPS, network and passive).
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class AMapLocationClient {
    /** The code given when no location is known (AMap's "no location permission / no result" range). */
    static final int ERROR_NO_LOCATION = 12;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;

    private final Runnable delivery = new Runnable() {
        @Override
        public void run() {
            listener.onLocationChanged(locate());
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    /** The options are not acted on: every start gives one result. */
    public void setLocationOption(AMapLocationClientOption option) {
    }

    /** Posts one result to the listener on the main looper. */
    public void startLocation() {
        mainHandler.post(delivery);
    }

    /** Drops a result that has not been delivered yet. */
    public void stopLocation() {
        mainHandler.removeCallbacks(delivery);
    }

    public void onDestroy() {
        mainHandler.removeCallbacks(delivery);
    }

    private AMapLocation locate() {
        Location newest = null;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};
        for (String provider : providers) {
            Location last = null;
            try {
                // Only cached fixes are read; AMap's client asks for a new one.
                last = manager.getLastKnownLocation(provider);
            } catch (SecurityException e) {
                // no location permission: this provider gives nothing
            }
            if (last != null && (newest == null || last.getTime() > newest.getTime())) {
                newest = last;
            }
        }
        if (newest == null) {
            AMapLocation none = new AMapLocation(LocationManager.PASSIVE_PROVIDER);
            none.setErrorCode(ERROR_NO_LOCATION);
            return none;
        }
        AMapLocation location = new AMapLocation(newest);
        location.setErrorCode(0);
        String address = null;
        String city = null;
        try {
            // Android's Geocoder, called on the main thread, stands in for AMap's address lookup.
            List<Address> found = new Geocoder(context, Locale.CHINA).getFromLocation(newest.getLatitude(), newest.getLongitude(), 1);
            if (found != null && !found.isEmpty()) {
                address = found.get(0).getAddressLine(0);
                city = found.get(0).getLocality();
            }
        } catch (IOException e) {
            // no geocoder answer: the coordinates stand in for the address
        }
        if (address == null) {
            address = String.format(Locale.US, "%.6f, %.6f", newest.getLatitude(), newest.getLongitude());
        }
        location.setAddress(address);
        location.setCity(city == null ? "" : city);
        return location;
    }
}
