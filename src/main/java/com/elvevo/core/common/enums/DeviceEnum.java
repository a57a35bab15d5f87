package com.elvevo.core.common.enums;

/**
 * Payment devices the terminal can drive. NODEVICE means none is set.
 */
public enum DeviceEnum {
    NODEVICE,
    BBPOSDEVICE,
    IDTECH,
    INGENICO
}
