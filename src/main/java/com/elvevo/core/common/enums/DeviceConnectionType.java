package com.elvevo.core.common.enums;

/**
 * How the payment device is reached. toString() is written into the device info.
 */
public enum DeviceConnectionType {
    BLUETOOTH,
    AUDIO,
    USB,
    SERIAL
}
