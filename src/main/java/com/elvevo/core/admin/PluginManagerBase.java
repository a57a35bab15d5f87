package com.elvevo.core.admin;

import com.elvevo.core.common.contracts.PluginListener;
import com.elvevo.core.common.enums.CoreMode;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.LogLevel;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Knows the plugin class of each supported device. Plugin classes are package-private in
 * com.elvevo.core, so they are loaded by name; a class that is not in the build leaves its device
 * unsupported.
 */
abstract class PluginManagerBase {

    private static final String[][] PLUGINS = {
            {"BBPOSDEVICE", "com.elvevo.core.BBPosDevice", "Card reader (Bluetooth, audio jack, USB, serial)"}};

    Map<DeviceEnum, Class<? extends PluginListener>> pluginClasses = new HashMap<>();
    private final LinkedHashMap<String, String> paymentDevices = new LinkedHashMap<>();
    private CoreMode mode = CoreMode.LIVE;

    PluginManagerBase() {
        for (String[] plugin : PLUGINS) {
            try {
                pluginClasses.put(DeviceEnum.valueOf(plugin[0]), Class.forName(plugin[1]).asSubclass(PluginListener.class));
                paymentDevices.put(plugin[0], plugin[2]);
            } catch (ClassNotFoundException e) {
                AdminLogger.getInstance().log("Plugin " + plugin[1] + " not found", LogLevel.LEVEL_ERROR);
            }
        }
    }

    /**
     * @return the supported devices, by DeviceEnum name, with a description
     */
    LinkedHashMap<String, String> getPaymentDevices() {
        return paymentDevices;
    }

    void setMode(CoreMode mode) {
        this.mode = mode;
    }
}
