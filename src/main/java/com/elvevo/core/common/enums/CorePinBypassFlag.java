package com.elvevo.core.common.enums;

/**
 * PIN bypass setting of a device. No device in this build reads it.
 */
public enum CorePinBypassFlag {

}
