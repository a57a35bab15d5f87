package com.elvevo.core;

/**
 * Connection options of a device.
 */
public class CoreDeviceConnectionSettings {
}
