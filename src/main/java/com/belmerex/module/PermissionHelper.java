/*
 * Static helper through which Splash checks seven runtime permissions at once. When any is
 * missing, it requests all of them under request code 0 and sends the outcome back to Splash. When
 * all are granted it goes to checkNetworkAndLocate; otherwise it goes to onPermissionRationale,
 * which in Splash calls the same method.
 */
package com.belmerex.module;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class PermissionHelper {

    private static final String[] PERMISSIONS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE};

    private static final int REQUEST_CODE = 0;

    private PermissionHelper() {
        //no instance
    }

    static void checkAndRequest(Splash activity) {
        // If every permission is already held, startup continues at once. Otherwise the system
        // dialog's answer comes back through Splash.onRequestPermissionsResult into
        // onRequestResult.
        if (PermissionUtils.hasSelfPermissions(activity, PERMISSIONS)) {
            activity.checkNetworkAndLocate();
        } else {
            ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_CODE);
        }
    }

    static void onRequestResult(Splash activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE:
                // verifyPermissions needs every entry granted, so a single denial takes the
                // rationale path; results for other request codes are ignored.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.checkNetworkAndLocate();
                } else {
                    activity.onPermissionRationale();
                }
                break;
        }
    }
}
