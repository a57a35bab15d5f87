/*
 * Holds the inputs of a token request: how the card was entered, its chip or track data wrapped in
 * a CoreTokenMethod, and the device type and serial. The fields are set one by one, and only the
 * device type has a getter.
 */
package com.elvevo.core;

import com.elvevo.core.common.enums.CoreCardEntryMode;

/**
 * A card kept by the gateway as a token, with how the device read it.
 */
public class CoreSecureCard {
    private CoreCardEntryMode coreCardEntryMode;
    private CoreTokenMethod coreTokenMethod;
    private String deviceType;
    private String serial;

    public void setCoreCardEntryMode(CoreCardEntryMode coreCardEntryMode) {
        this.coreCardEntryMode = coreCardEntryMode;
    }

    public void setCoreTokenMethod(CoreTokenMethod coreTokenMethod) {
        this.coreTokenMethod = coreTokenMethod;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }
}
