package com.elvevo.core.common.enums;

/**
 * Device buttons reported to the listener. No device in this build reports one.
 */
public enum Button {

}
