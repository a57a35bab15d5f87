package com.elvevo.core.admin;

import android.os.Build;

import com.elvevo.core.admin.rest.PlatformInterface;

/**
 * Android as the platform: the user agent names the OS release and the device model.
 */
class PlatformImpl implements PlatformInterface {

    @Override
    public String getUserAgent() {
        return "Android " + Build.VERSION.RELEASE + " (" + Build.MANUFACTURER + " " + Build.MODEL + ")";
    }
}
