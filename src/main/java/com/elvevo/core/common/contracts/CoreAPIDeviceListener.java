/*
 * The listener only receives: every method returns void, so a choice the user makes here has to
 * reach the device by some other call, and errors come through the inherited onError.
 */
package com.elvevo.core.common.contracts;

import java.util.ArrayList;
import java.util.HashMap;
import com.elvevo.core.common.enums.Button;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.DeviceEnum;

/**
 * Device events: connection, errors, selections the user must make and device info.
 */
public interface CoreAPIDeviceListener extends CoreAPIErrorListener {
    void onDeviceConnected(DeviceEnum device, HashMap<String, String> deviceInfo);
    void onDeviceDisconnected(DeviceEnum device);
    void onDeviceError(CoreDeviceError error, String message);
    void onSelectApplication(ArrayList<String> applications);
    /**
     * The devices are typed only as Object, so using them needs the concrete type the plugin put
     * in the list.
     */
    void onSelectBTDevice(ArrayList<Object> devices);
    void onAutoConfigProgressUpdate(String progress);
    void onSelectSerialPort(ArrayList<String> ports);
    void onDeviceInfoReturned(HashMap<String, String> deviceInfo);
    /**
     * Button has no constants, so button can only be null.
     */
    void onButtonPressed(Button button);
}
