package com.elvevo.core.common.contracts;

import com.elvevo.core.common.enums.DeviceState;

/**
 * Device state shared between the terminal and the plugin.
 */
public interface StateConnector {
    DeviceState getDeviceState();
    void setDeviceState(DeviceState state);
}
