package com.elvevo.core.common.enums;

/**
 * Kinds of manual entry a device may ask for. No device in this build asks for one.
 */
public enum RequestManualEntryType {

}
