/*
 * Builds and configures a payment-device plugin for an Android terminal, then starts it.
 * initialize() releases the terminal's current resources, looks up the plugin class registered for
 * the requested device, and creates it through a Context constructor or a no-argument one.
 * setPluginData() then copies the recognised options from the caller's map onto the plugin. Only
 * if those options pass validation are the terminal-category features cleared and init called.
 * Each failure is reported to the terminal's event queue as an ERROR_DEVICE event under the key
 * "error", not thrown to the caller.
 */
package com.elvevo.core.admin;

import android.content.Context;

import com.elvevo.core.AndroidPluginConnector;
import com.elvevo.core.CoreCustomTips;
import com.elvevo.core.CoreDeviceConnectionSettings;
import com.elvevo.core.CoreLoyaltyConfig;
import com.elvevo.core.CoreUtil;
import com.elvevo.core.common.contracts.PluginListener;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreEmvType;
import com.elvevo.core.common.enums.CorePinBypassFlag;
import com.elvevo.core.common.enums.CoreTransactionInputMethod;
import com.elvevo.core.common.enums.DeviceConnectionType;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.LogLevel;
import com.elvevo.core.common.enums.TerminalCategory;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.HashMap;

class AndroidPluginManager extends PluginManagerBase {

    private static String LOG = "AndroidPluginManager";

    /**
     * Supplies the context, settings, logging and event queue used throughout, and is the object
     * handed to the plugin's init.
     */
    private AndroidTerminal terminal;

    AndroidPluginManager(AndroidTerminal terminal){
        this.terminal = terminal;
    }

    /**
     * Reports its outcome only through the terminal's queue; a normal return does not mean the
     * device loaded.
     */
    void initialize(DeviceEnum deviceType, HashMap<String, Object> map) {

        // Runs before any lookup, so even an unsupported device type leaves the terminal with its
        // previous resources released.
        terminal.releaseResources();

        Class<? extends PluginListener> pluginClass;

        try {
            // pluginClasses comes from PluginManagerBase; a device type with no entry ends here
            // with ERROR_DEVICE_NOT_SUPPORTED.
            if(pluginClasses.get(deviceType) == null) {
                terminal.sendToQueue(EventTypeEnum.ERROR_DEVICE, "error", CoreDeviceError.ERROR_DEVICE_NOT_SUPPORTED);
                return;
            }
            pluginClass = pluginClasses.get(deviceType);

            // Ingenico still needs a registered entry to pass the check above, but that entry is
            // replaced by a class loaded by name; if it cannot be loaded, the outer catch reports
            // ERROR_OCCURRED_DURING_LOADING.
            if(deviceType.equals(DeviceEnum.INGENICO)){
                pluginClass = Class.forName("com.elvevo.core.IngenicoAndroid").asSubclass(PluginListener.class);
            }

            Plugin plugin;

            // Any exception from the Context path, including one thrown while building the
            // instance, falls back to the no-argument constructor; if that one is also absent, the
            // outer catch handles it.
            try {
                Constructor<?> c = pluginClass.getConstructor(Context.class);
                plugin = (Plugin) AndroidPluginConnector.getPluginInstanceWithContext(c, terminal.getContext());
            }catch (Exception e){
                AdminLogger.getInstance().log(LOG+"Context constructor doesn't exists ", LogLevel.LEVEL_INFO);
                Constructor<?> c = pluginClass.getConstructor();
                plugin = (Plugin) AndroidPluginConnector.getPluginInstance(c);
            }

            // Category features are reset and init runs only after every option has been applied
            // and validated, so the plugin starts with its final configuration.
            if(setPluginData(plugin, map)) {
                resetTerminalCategorySettings();
                if(terminal.useTerminalContextFeature())
                    plugin.init(terminal, terminal.getTerminalContext());
                else
                    plugin.init(terminal);

            } else {
                terminal.sendToQueue(EventTypeEnum.ERROR_DEVICE, "error", CoreDeviceError.INVALID_INIT_DEVICE_DATA);
            }
        } catch (Exception e) {
            // Covers lookup, construction and option casting; a map value of the wrong type fails
            // its cast in setPluginData and is reported here as a loading error.
            e.printStackTrace();
            AdminLogger.getInstance().log(LOG+" Exception occurred while initialising device "+deviceType.name(), LogLevel.LEVEL_ERROR);
            terminal.sendToQueue(EventTypeEnum.ERROR_DEVICE, "error", CoreDeviceError.ERROR_OCCURRED_DURING_LOADING);
        }
    }

    /**
     * Features are left as they are in offline mode or when settings or the feature map are
     * absent.
     */
    private void resetTerminalCategorySettings() {
        if (!terminal.getOfflineMode() && terminal.getSettings() != null && terminal.getSettings().getFeatures() != null) {
            terminal.getSettings().getFeatures().remove("supportsAttended");
            terminal.getSettings().getFeatures().remove("supportsUnattended");
        }
    }

    /**
     * Returns false only for a bad selfCheckTime; the remaining options are still applied, but
     * initialize then skips init.
     */
    private boolean setPluginData(Plugin plugin, HashMap<String, Object> map){
        boolean valid = true;
        String time = "";
        // Exact class-name match, ignoring case; only that plugin receives a Bluetooth connector
        // built on the terminal.
        if(plugin.getClass().getName().equalsIgnoreCase("com.elvevo.core.Bluepad")){
            plugin.setConnection(new PluginBluetoothConnector(terminal));
        }

        // These defaults reach the plugin even when the map is null or lacks the keys: a STANDARD
        // EMV type and a null input method.
        CoreEmvType emvType = CoreEmvType.STANDARD;
        CoreTransactionInputMethod inputMethod = null;

        // Each option is applied only when its key is present; an absent key leaves the plugin's
        // own default untouched.
        if (map != null ) {
            if(map.containsKey("connectionType"))
                plugin.setConnectionType((DeviceConnectionType)map.get("connectionType"));
            if(map.containsKey("bluetoothAddress"))
                plugin.setBluetoothDeviceAddress((String)map.get("bluetoothAddress"));
            if(map.containsKey("emvType"))
                emvType = (CoreEmvType) map.get("emvType");
            if(map.containsKey("inputMethod"))
                inputMethod = (CoreTransactionInputMethod) map.get("inputMethod");
            if(map.containsKey("enableTips"))
                plugin.setEnableTips((Boolean) map.get("enableTips"));
            if(map.containsKey("tipPreDefinedAmount"))
                plugin.setTipPreDefinedAmount((Integer) map.get("tipPreDefinedAmount"));
            if(map.containsKey("enableSurcharges"))
                plugin.setEnableSurcharges((Boolean) map.get("enableSurcharges"));
            if(map.containsKey("customTips"))
                plugin.setCustomTips((CoreCustomTips) map.get("customTips"));
            if(map.containsKey("performCardExpirationCheckInOfflineMode"))
                plugin.setPerformCardExpirationCheckInOfflineMode((Boolean) map.get("performCardExpirationCheckInOfflineMode"));
            if(map.containsKey("reconnectionAttempts"))
                plugin.setReconnectionAttempts((Integer) map.get("reconnectionAttempts"));
            if(map.containsKey("reconnectionInterval"))
                plugin.setReconnectionInterval((Integer) map.get("reconnectionInterval"));
            if(map.containsKey("customOfflineMessage"))
                plugin.setCustomOfflineMessage((String) map.get("customOfflineMessage"));
            if(map.containsKey("languageSelection"))
                plugin.setLanguageSelection((Boolean) map.get("languageSelection"));
            if(map.containsKey("enableDeviceLogs"))
                plugin.setDeviceLogsEnabled((Boolean) map.get("enableDeviceLogs"));
            if(map.containsKey("loyaltyConfig"))
                plugin.setLoyaltyConfig((CoreLoyaltyConfig) map.get("loyaltyConfig"));
            if(map.containsKey("externalPinpad"))
                plugin.setExternalPinpad((Boolean) map.get("externalPinpad"));
            if(map.containsKey("enableCvv"))
                plugin.setCvvEnabled((Boolean) map.get("enableCvv"));
            if(map.containsKey("debitAIDPreference"))
                plugin.setDebitAIDPreference((String) map.get("debitAIDPreference"));
            if(map.containsKey("customGiftCardMessage"))
                plugin.setCustomGiftCardMessage((String) map.get("customGiftCardMessage"));
            if(map.containsKey("pinBypassFlag"))
                plugin.setPinBypassFlag((CorePinBypassFlag) map.get("pinBypassFlag"));
            if(map.containsKey("enableExternalAidSelection"))
                plugin.setEnableExternalAidSelection((Boolean) map.get("enableExternalAidSelection"));
            if(map.containsKey("beepVolume"))
                plugin.setBeepVolume((Integer) map.get("beepVolume"));
            if(map.containsKey("terminalCategory"))
                plugin.setTerminalCategory((TerminalCategory) map.get("terminalCategory"));
            if(map.containsKey("onlinePinKeySlot"))
                plugin.setOnlinePinKeySlot((Integer) map.get("onlinePinKeySlot"));
            if(map.containsKey("dataKeySlot"))
                plugin.setDataKeySlot((Integer) map.get("dataKeySlot"));
            if(map.containsKey("ebtPinKeySlot"))
                plugin.setEbtPinKeySlot((Integer) map.get("ebtPinKeySlot"));
            // Both keys go to the same setter, so when both are present disableOnDeviceSignature,
            // applied second, decides the value.
            if(map.containsKey("disableQ20Signature"))
                plugin.setDisableOnDeviceSignature((Boolean) map.get("disableQ20Signature"));
            if(map.containsKey("disableOnDeviceSignature"))
                plugin.setDisableOnDeviceSignature((Boolean) map.get("disableOnDeviceSignature"));
            if(map.containsKey("deviceConnectionSettings"))
                plugin.setDeviceConnectionSettings((CoreDeviceConnectionSettings) map.get("deviceConnectionSettings"));
            // Expects hhmm in 24-hour time. "2300" gives hours 23 and minutes 0 and is accepted.
            // "0960" is rejected because 60 exceeds 59. "12345" is rejected because its minutes
            // become 345.
            if(map.containsKey("selfCheckTime")) {
                try {
                    time = (String) map.get("selfCheckTime");

                    // Fewer than four characters, or null or empty, is invalid without parsing.
                    if(CoreUtil.isNullOrEmpty(time) || time.length() < 4) {
                        valid = false;
                    }else {
                        int hours = Integer.parseInt(time.substring(0, 2));
                        // Minutes take everything after the first two characters, so extra
                        // characters are not ignored and feed into the range check.
                        int mins = Integer.parseInt(time.substring(2));
                        if ((hours > 23 || hours < 0) || (mins > 59 || mins < 0)) {
                            valid = false;
                        } else {
                            plugin.setSelfCheckTime(time);
                        }
                    }
                } catch (Exception e) {
                    // Reached by a non-numeric string such as "ab00" or by a value that is not a
                    // String; time then holds whatever was read before the failure.
                    AdminLogger.getInstance().log("Self Check Time must be a string in 24-hour format: hhmm\n" +
                            "e.g. 2300 for 11:00 PM\n" +
                            "Self Check Time given: "+time, LogLevel.LEVEL_ERROR);
                    valid = false;
                }
            }
            if(map.containsKey("enableControlledPolling"))
                plugin.setEnableControlledPolling((Boolean) map.get("enableControlledPolling"));
            if(map.containsKey("doHardResetOnDeviceInit"))
                plugin.setDoHardResetOnDeviceInit((Boolean) map.get("doHardResetOnDeviceInit"));
            terminal.log(LOG+" initDevice info ", LogLevel.LEVEL_INFO);
            // Logs the complete option map, with every key and value, at info level.
            terminal.log(Collections.singletonList(map).toString(), LogLevel.LEVEL_INFO);
        }
        // Applied last, so these two values are set whether or not the map was given.
        plugin.setEmvType(emvType);
        plugin.setInputMethod(inputMethod);
        return valid;
    }


}
