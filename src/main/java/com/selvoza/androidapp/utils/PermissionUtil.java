package com.selvoza.androidapp.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

/**
 * Runtime permission and location checks for the camera scanner and the card reader screens.
 */
public class PermissionUtil {

    public static boolean hasCameraAccess(Context context) {
        return isGranted(context, Manifest.permission.CAMERA);
    }

    /**
     * From Android 12 (S) Bluetooth needs the runtime permissions BLUETOOTH_CONNECT and
     * BLUETOOTH_SCAN; before that the install-time BLUETOOTH permission is enough.
     */
    public static boolean hasBluetoothAccess(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return isGranted(context, Manifest.permission.BLUETOOTH_CONNECT)
                    && isGranted(context, Manifest.permission.BLUETOOTH_SCAN);
        }
        return isGranted(context, Manifest.permission.BLUETOOTH);
    }

    public static boolean hasLocationAccess(Context context) {
        return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean hasLocationServicesEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && LocationManagerCompat.isLocationEnabled(manager);
    }

    private static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
