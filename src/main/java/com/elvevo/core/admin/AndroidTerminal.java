package com.elvevo.core.admin;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;

import com.elvevo.core.CoreAndroidWallet;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleEbt;
import com.elvevo.core.CoreSaleEmv;
import com.elvevo.core.CoreSaleKeyed;
import com.elvevo.core.CoreSaleTrack;
import com.elvevo.core.CoreSecureCard;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.CoreSignature;
import com.elvevo.core.CoreUtil;
import com.elvevo.core.admin.rest.PlatformInterface;
import com.elvevo.core.admin.rest.RestConnector;
import com.elvevo.core.common.contracts.CoreAPIListener;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.CoreMode;
import com.elvevo.core.common.enums.DeviceConnectionType;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.DeviceState;
import com.elvevo.core.common.enums.LogLevel;
import com.elvevo.core.common.enums.TerminalState;
import com.elvevo.core.common.enums.TerminalType;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Android implementation of TerminalBase.
 * It makes use of the AndroidPluginManager to initialise the payment devices.
 */
public final class AndroidTerminal extends TerminalBase {

  private static AndroidTerminal singleton = null;
  private static final String LOG_NAME = "AndroidTerminal: ";
  private final static PlatformInterface platform = new PlatformImpl();
  //Core Controllers
  private AndroidPluginManager pluginManager;
  private Context context;
  /**
   * Defaults to false. It is set only from the initDevice configuration and kept for later calls.
   */
  private AtomicBoolean useTerminalContextFeature = new AtomicBoolean(false);
  private AndroidListener androidListener;

  private AndroidTerminal() {
  }

  /**
   * Instances made here are separate from the one getInstance returns, and they skip the
   * terminal-state check in initializeContext.
   */
  public AndroidTerminal(CoreAPIListener listener) {
    super.initListener();
    setUp(listener);
  }

  /**
   * The shared instance has no plugin manager or listener until one of the initialize methods
   * runs. setMode and listSupportedDevices use the plugin manager and need that to happen first.
   */
  public static AndroidTerminal getInstance() {
    if (singleton == null) {
      singleton = new AndroidTerminal();
    }
    return singleton;
  }

  /**
   * Initialize the instance with the given listener.
   * The state of the terminal is checked in initializeContext method.
   * @param listener the listener registered
   */
  public void initialize(CoreAPIListener listener) {
    initializeContext();
    super.initListener();
    setUp(listener);
  }

  /**
   * Initialize the instance with the default listener.
   * The state of the terminal is checked in initializeContext method.
   */
  public void initialize() {
    initializeContext();
    super.initListener();
    setUp(null);
  }

  /**
   *
   * initializeContext if terminalState =  TerminalState.PENDING_INIT || terminalState = TerminalState.READY
   */
  private void initializeContext() {
    // Only PENDING_INIT and READY move to INITIALIZING. The new context replaces the old one, so
    // the device state is reset to DISCONNECTED. A busy device blocks the transition.
    if (getTerminalContext().getTerminalState().equals(TerminalState.PENDING_INIT) || getTerminalContext().getTerminalState().equals(TerminalState.READY)) {
      if (getTerminalContext().getDeviceState().equals(DeviceState.BUSY)) {
        sendError(CoreDeviceError.DEVICE_BUSY, EventTypeEnum.ERROR_DEVICE);
        return;
      }
      setTerminalContext(new TerminalContext(TerminalState.INITIALIZING, DeviceState.DISCONNECTED));
    } else if (getTerminalContext().getTerminalState().equals(TerminalState.INITIALIZING)) {
      sendCallback(EventTypeEnum.ERROR_SETTINGS, "error", CoreError.ERROR_TERMINAL_INITIALIZING);
    }
  }

  /**
   * Creates the plugin manager, wraps the given listener in an AndroidListener and adds it
   * to the API listeners, connects the AdminLogger and sets the terminal state to READY.
   * @param listener this is the listener to be wired up
   */
  private void setUp(CoreAPIListener listener) {
    pluginManager = new AndroidPluginManager(this);
    if (listener == null) {
      //Quick notation
      androidListener = new AndroidListener();
    } else {
      //Custom listener provided by the caller
      androidListener = new AndroidListener(listener);
    }
    addAPIListener(androidListener);

    // AdminLogger is shared, so the most recently set-up terminal becomes its connector.
    AdminLogger.getInstance().setTerminalConnector(this);

    // The terminal ends READY here, whatever state initializeContext left.
    getTerminalContext().setTerminalState(TerminalState.READY);
  }

  private void displaySDKInfo() {
    log(LOG_NAME + "\n" + CoreUtil.getAsciiTableString("SDK INFORMATION", new String[][]{
        {"Platform", platform.getUserAgent()},
        {"SDK Version", getSdkVersion()}}), LogLevel.LEVEL_INFO);
  }

  /**
   * Configures the AdminLogger from the resource file and initialises it.
   */
  private void setupAdminLogger(Context context) {
    setupAdminLogger(context, null);
  }

  /**
   * Configures the AdminLogger from the given configuration map, or from the resource file
   * when no map is given, then initialises it with the log directory.
   */
  private void setupAdminLogger(Context context, HashMap<String, Object> config) {
    if (config != null) {
      if (config.containsKey("logFileAbsoluteDirPath") || config.containsKey("logFileName") || config.containsKey("logFileMaxLines")
          || config.containsKey("logFileMaxFileSize") || config.containsKey("logFileMaxFileCount")) {
        if (config.containsKey("logFileAbsoluteDirPath")) {
          AdminLogger.getInstance().setLogFileAbsoluteDirPath((String) config.get("logFileAbsoluteDirPath"));
        }
        if (config.containsKey("logFileName")) {
          AdminLogger.getInstance().setLogFileName((String) config.get("logFileName"));
        }
        if (config.containsKey("logFileMaxLines")) {
          AdminLogger.getInstance().setLogFileMaxLines((String) config.get("logFileMaxLines"));
        }
        if (config.containsKey("logFileMaxFileSize")) {
          AdminLogger.getInstance().setLogFileMaxFileSize((String) config.get("logFileMaxFileSize"));
        }
        if (config.containsKey("logFileMaxFileCount")) {
          AdminLogger.getInstance().setLogFileMaxFileCount((String) config.get("logFileMaxFileCount"));
        }
      }
    } else {
      setLogFileAbsoluteDirPath(context);
      setLogFileNameFromResourceFile(context);
      setLogFileMaxLinesFromResourceFile(context);
      setLogFileMaxFileSizeFromResourceFile(context);
      setLogFileMaxFileCountFromResourceFile(context);
    }

    // From Android 11 (R) on, shared external storage is restricted. The log directory therefore
    // moves to app-private storage when the app targets R and the device runs R or later. Either
    // way the logger gets "<base>/core/".
    String baseLogDirPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    if (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.R && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      baseLogDirPath = context.getFilesDir().getAbsolutePath();
    }

    AdminLogger.getInstance().initialise(this, baseLogDirPath + "/" + "core" + "/");
    displaySDKInfo();
  }

  /**
   * Reads the terminal Id from the string resource "terminalId" and calls
   * initWithConfiguration(Context context, String terminalId).
   * The gatewayUrl and apiKey are retrieved from the string resources.
   *
   * @param context of the view controller to be parsed in
   */
  public void initWithConfiguration(Context context) {
    log(LOG_NAME + " initWithConfiguration payconfig", LogLevel.LEVEL_INFO);
    String terminalId = "";
    // When the app defines no such string, the terminal id stays empty and
    // TERMINALID_NOT_DEFINED_IN_PAYCONFIG is sent.
    int res = context.getResources().getIdentifier("terminalId", "string", context.getApplicationInfo().packageName);
    if (res != 0) {
      terminalId = context.getString(res);
    }
    if (!terminalId.isEmpty()) {
      initWithConfiguration(context, terminalId);
    } else {
      sendCallback(EventTypeEnum.ERROR_SETTINGS, "error", CoreError.TERMINALID_NOT_DEFINED_IN_PAYCONFIG);
    }
  }

  /**
   * Same as {@link AndroidTerminal#initWithConfiguration(Context)} but pass in the terminal Id as String.
   * This terminal Id String should override the one defined in strings.xml file
   */
  public void initWithConfiguration(Context context, String terminalId) {
    log(LOG_NAME + " initWithConfiguration", LogLevel.LEVEL_INFO);

    String gatewayUrl = retrieveUrlFromResourceFile(context);

    int resourceId = context.getResources().getIdentifier("customBinRanges", "array", context.getApplicationInfo().packageName);
    String[] customBinRanges = null;
    if (resourceId != 0) {
      customBinRanges = context.getResources().getStringArray(resourceId);
    }

    // The integration id is set before the logger and before settings retrieval. An id already set
    // on the terminal is kept.
    setIntegrationId(retrieveIntegrationIdFromResourceFile(context));
    setupAdminLogger(context);

    setConfigurationAndRetrieveSettings(context, terminalId, gatewayUrl, retrieveApiKeyFromResourceFile(context), customBinRanges);

  }


  /**
   * Same as {@link AndroidTerminal#initWithConfiguration(Context)} but pass in the terminal Id.
   * This terminal Id should override the one defined in strings.xml file
   * The configuration is gathered from the HashMap
   */
  public void initWithConfiguration(Context context, String terminalId, HashMap<String, Object> configuration) {
    log(LOG_NAME + " initWithConfiguration configuration", LogLevel.LEVEL_INFO);
    try {
      if (configuration != null) {
        HashMap<String, Object> loggedConfiguration = new HashMap<>(configuration);
        for (String key : new String[]{"apiKey", "integrationId", "isvToken"}) {
          if (loggedConfiguration.get(key) instanceof String) {
            loggedConfiguration.put(key, CoreUtil.maskApiKey((String) loggedConfiguration.get(key)));
          }
        }
        log(Collections.singletonList(loggedConfiguration).toString(), LogLevel.LEVEL_INFO);

        String apiKey = "";
        String gatewayUrl = "";
        // The gateway URL key follows the current mode: TEST reads gatewayTestUrl, DEV reads
        // gatewayDevUrl, and any other mode reads gatewayLiveUrl. setMode must therefore be called
        // before this method. A missing key leaves the URL empty, which is reported as
        // ERROR_INVALID_URL further on.
        if (getMode().equals(CoreMode.TEST)) {
          if (configuration.containsKey("gatewayTestUrl")) {
            gatewayUrl = (String) configuration.get("gatewayTestUrl");
          }
        } else if (getMode().equals(CoreMode.DEV)) {
          if (configuration.containsKey("gatewayDevUrl")) {
            gatewayUrl = (String) configuration.get("gatewayDevUrl");
          }
        } else {
          if (configuration.containsKey("gatewayLiveUrl")) {
            gatewayUrl = (String) configuration.get("gatewayLiveUrl");
          }
        }

        if (configuration.containsKey("apiKey")) {
          apiKey = (String) configuration.get("apiKey");
        }

        // integrationId takes precedence; isvToken is read only when integrationId is absent.
        if (configuration.containsKey("integrationId")) {
          setIntegrationId((String) configuration.get("integrationId"));
        } else if (configuration.containsKey("isvToken")) {
          setIntegrationId((String) configuration.get("isvToken"));
        }

        String[] customBinRanges = null;
        if (configuration.containsKey("customBinRangesArray")) {
          // A value of an unexpected type under any key throws a ClassCastException, which the
          // catch below turns into INCORRECT_PAYCONFIG_SETTINGS.
          customBinRanges = (String[]) configuration.get("customBinRangesArray");
        }
        setupAdminLogger(context, configuration);

        setConfigurationAndRetrieveSettings(context, terminalId, gatewayUrl, apiKey, customBinRanges);
      } else {
        sendCallback(EventTypeEnum.ERROR_SETTINGS, "error", CoreError.INCORRECT_PAYCONFIG_SETTINGS);
      }
    } catch (Exception e) {
      // Any exception while reading the map is reported as INCORRECT_PAYCONFIG_SETTINGS.
      sendCallback(EventTypeEnum.ERROR_SETTINGS, "error", CoreError.INCORRECT_PAYCONFIG_SETTINGS);
    }
  }

  /**
   * Initialize with context and retrieve setting from server with params
   */
  private void setConfigurationAndRetrieveSettings(Context context, String terminalId, String gatewayUrl, String apiKey, String[] customBinRanges) {
    // Checks run in the order terminal id, api key, URL, and only the first failure is reported.
    // An empty terminal id passes this check.
    if (terminalId != null) {
      if (!CoreUtil.isNullOrEmpty(apiKey)) {
        if (gatewayUrl != null && !gatewayUrl.isEmpty()) {
          log("COREPAY URL " + gatewayUrl, LogLevel.LEVEL_INFO);
          log("SDK version " + getSdkVersion(), LogLevel.LEVEL_INFO);

          setContext(context);
          setApiKey(apiKey);
          // A URL made only of whitespace passes the isEmpty check above and is rejected here.
          if (!"".equals(gatewayUrl.trim())) {
            setUrl(gatewayUrl);
          } else {
            sendCallback(EventTypeEnum.ERROR_SETTINGS, "error", CoreError.ERROR_INVALID_URL);
          }

          if (customBinRanges != null) {
            // This is a static field, so the ranges apply to every terminal instance. A null
            // argument keeps whatever ranges were set before.
            CoreUtil.customBinRanges = customBinRanges;
          }

          super.initWithConfiguration(terminalId, platform);
        } else {
          sendCallback(EventTypeEnum.ERROR_SETTINGS, "error", CoreError.ERROR_INVALID_URL);
        }
      } else {
        sendCallback(EventTypeEnum.ERROR_SETTINGS, "error", CoreError.INCORRECT_API_KEY);
      }
    } else {
      sendCallback(EventTypeEnum.ERROR_SETTINGS, "error", CoreError.INCORRECT_SETTINGS_TERMINAL);
    }
  }

  /**
   * Sets value for absolute directory path in which log files should be located on Android device,
   * if it has been provided in the resource file with tag logFileAbsoluteDirPath.
   *
   * @param context used for retrieving and setting the resource file
   */
  private void setLogFileAbsoluteDirPath(Context context) {
    try {
      String logFilePathDir = getResourceStrValByTagname(context, "logFileAbsoluteDirPath");
      if (!CoreUtil.isNullOrEmpty(logFilePathDir)) {
        AdminLogger.getInstance().setLogFileAbsoluteDirPath(logFilePathDir);
      }
    } catch (Exception e) {
      log("getLogFileAbsoluteDirPath " + e.getMessage(), LogLevel.LEVEL_ERROR);
    }
  }

  /**
   * Sets value for log file name if it has been provided in the resource file with tag logFileName.
   *
   * @param context used for retrieving and setting the resource file
   */
  private void setLogFileNameFromResourceFile(Context context) {
    try {
      String logFileName = getResourceStrValByTagname(context, "logFileName");
      if (!CoreUtil.isNullOrEmpty(logFileName)) {
        AdminLogger.getInstance().setLogFileName(logFileName);
      }
    } catch (Exception e) {
      log("getLogFileName " + e.getMessage(), LogLevel.LEVEL_ERROR);
    }
  }

  /**
   * Sets maximum log file lines if it has been provided in the resource file with tag logFileMaxLines
   *
   * @param context used for retrieving and setting the resource file
   */
  private void setLogFileMaxLinesFromResourceFile(Context context) {
    try {
      String logFileMaxLines = getResourceStrValByTagname(context, "logFileMaxLines");
      if (!CoreUtil.isNullOrEmpty(logFileMaxLines)) {
        AdminLogger.getInstance().setLogFileMaxLines(logFileMaxLines);
      }
    } catch (Exception e) {
      log("getLogFileMaxLines " + e.getMessage(), LogLevel.LEVEL_ERROR);
    }
  }

  /**
   * Sets maximum log file size if it has been provided in the resource file with tag logFileMaxFileSize
   *
   * @param context used for retrieving and setting the resource file
   */
  private void setLogFileMaxFileSizeFromResourceFile(Context context) {
    try {
      String logFileMaxFileSize = getResourceStrValByTagname(context, "logFileMaxFileSize");
      if (!CoreUtil.isNullOrEmpty(logFileMaxFileSize)) {
        AdminLogger.getInstance().setLogFileMaxFileSize(logFileMaxFileSize);
      }
    } catch (Exception e) {
      log("getLogFileMaxFileSize " + e.getMessage(), LogLevel.LEVEL_ERROR);
    }
  }

  /**
   * Sets maximum log file count if it has been provided in the resource file with tag logFileMaxFileCount
   *
   * @param context used for retrieving and setting the resource file
   */
  private void setLogFileMaxFileCountFromResourceFile(Context context) {
    try {
      String logFileMaxFileCount = getResourceStrValByTagname(context, "logFileMaxFileCount");
      if (!CoreUtil.isNullOrEmpty(logFileMaxFileCount)) {
        AdminLogger.getInstance().setLogFileMaxFileCount(logFileMaxFileCount);
      }
    } catch (Exception e) {
      log("getLogFileMaxFileCount " + e.getMessage(), LogLevel.LEVEL_ERROR);
    }
  }

  /**
   * An overloaded config method which takes the settings directly instead of retrieving them.
   * The gateway url, api key and integration id are read from the string resources.
   *
   * @param context    context used for reading the resources
   * @param terminalId terminal id
   * @param settings   CoreSetting object
   * @return true if the configuration has been applied
   */
  public boolean initWithConfiguration(Context context, String terminalId, CoreSettings settings) {
    log(LOG_NAME + " InitWithConfiguration ", LogLevel.LEVEL_INFO);
    // This overload skips retrieving settings from the server. The given settings are applied
    // directly and SETTINGS_RETRIEVED_AND_PARSED is sent at once. It requires non-null settings
    // with a currency and a non-null terminal id.
    if ((settings != null) && (settings.getCurrency() != null) && (terminalId != null)) {
      setContext(context);
      String gatewayUrl = retrieveUrlFromResourceFile(context);
      if (gatewayUrl != null) {
        String apiKey = retrieveApiKeyFromResourceFile(context);
        log("SDK version " + getSdkVersion(), LogLevel.LEVEL_INFO);
        log("COREPAY URL " + gatewayUrl, LogLevel.LEVEL_INFO);
        if (!CoreUtil.isNullOrEmpty(apiKey)) {
          log("API Key parsed: " + CoreUtil.maskApiKey(apiKey), LogLevel.LEVEL_INFO);
          setUrl(gatewayUrl);
          setTerminalId(terminalId);
          setTerminalType(TerminalType.CHP);
          this.settings = settings;
          setApiKey(apiKey);
          setCurrency(settings.getCurrency());
          setIntegrationId(retrieveIntegrationIdFromResourceFile(context));
          setupAdminLogger(context);

          HashMap<String, Object> map = new HashMap<>();
          map.put("settings", settings);
          sendCallback(EventTypeEnum.SETTINGS_RETRIEVED_AND_PARSED, map);
          return true;
        } else {
          sendError(CoreError.INCORRECT_API_KEY, EventTypeEnum.ERROR_SETTINGS);
          return false;
        }
      } else {
        sendError(CoreError.RESOURCE_FILE_WITH_COREPAY_URL_NOT_FOUND, EventTypeEnum.ERROR_SETTINGS);
        return false;
      }
    } else {
      sendError(CoreError.INCORRECT_SETTINGS, EventTypeEnum.ERROR_SETTINGS);
      return false;
    }
  }

  /**
   * Initialize payment device with an optional bluetooth address
   *
   * @param device initalising the device enum specified
   */
  public void initDevice(DeviceEnum device, DeviceConnectionType connectionType, String bluetoothDeviceAddress) {
    HashMap<String, Object> configuration = new HashMap<>();
    // The map is always created here, so the delegated overload never receives null from this
    // path.
    if (bluetoothDeviceAddress != null) {
      configuration.put("bluetoothAddress", bluetoothDeviceAddress);
    }
    initDevice(device, connectionType, configuration);
  }

  /**
   * Shall be used to wrap -on the fly- device configuration.
   * Similar to initDevice(DeviceEnum device, DeviceConnectionType connectionType, String bluetoothDeviceAddress)
   * You should use this when you need to pass configuration options, like for example with "forceReconnect".
   *
   * @param device                 initializing the device enum specified
   * @param configuration on the fly configuration to be used for the current transaction only
   */
  public void initDevice(DeviceEnum device, DeviceConnectionType connectionType, String bluetoothDeviceAddress, HashMap<String, Object> configuration) {
    // The caller's map is modified in place.
    if (configuration != null && bluetoothDeviceAddress != null) {
      configuration.put("bluetoothAddress", bluetoothDeviceAddress);
    }
    initDevice(device, connectionType, configuration);
  }

  /**
   * Initialize payment device based on device enum
   *
   * @param device                 initializing the device enum specified
   * @param configuration on the fly configuration to be used for the current transaction only
   */
  public void initDevice(DeviceEnum device, DeviceConnectionType connectionType, HashMap<String, Object> configuration) {
    if (device != null) {
      if (configuration != null) {
        if (configuration.containsKey("useTerminalContextFeature")) {
          // The flag keeps its last value across calls, so a map without this key leaves it as an
          // earlier call set it. A null or non-Boolean value under this key throws here.
          useTerminalContextFeature.set((Boolean) configuration.get("useTerminalContextFeature"));
        }
      }

      // When useTerminalContextFeature is off, terminal and device states are not checked at all.
      // When it is on, the terminal check runs first, so a device-state error is only sent once
      // the terminal is READY.
      if (!useTerminalContextFeature.get() || (checkTerminalStateForInitDevice() && checkDeviceStateForInitDevice())) {
        // forceReconnect defaults to true, so the connected device is ignored unless the caller
        // passes false. Only then does an existing connection yield DEVICE_ALREADY_CONNECTED.
        boolean forceReconnect = true;
        if (configuration != null) {
          if (configuration.containsKey("forceReconnect")) {
            forceReconnect = (boolean) configuration.get("forceReconnect");
          }
        }
        if (connectedDevice == DeviceEnum.NODEVICE || forceReconnect) {
          log(LOG_NAME + " initDevice " + device.toString(), LogLevel.LEVEL_INFO);
          // The device is stored even when settings are missing or the device is NODEVICE.
          // NODEVICE with settings present sends neither a callback nor an error.
          super.setDevice(device);
          if ((settings != null) && !device.equals(DeviceEnum.NODEVICE)) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("device", device);
            map.put("connectionType", connectionType);
            if (configuration != null) {
              // Configuration entries are copied last, so keys named "device" or "connectionType"
              // in the map replace the arguments.
              map.putAll(configuration);
            }
            sendCallback(EventTypeEnum.DEVICE_INIT, map);
            // Only recorded in the terminal context when useTerminalContextFeature is on.
            setDeviceState(DeviceState.INITIALIZING);
          } else if (settings == null) {
            sendError(CoreDeviceError.SETTINGS_MISSING, EventTypeEnum.ERROR_DEVICE);
          }
        } else {
          sendUserMessages(CoreMessage.DEVICE_ALREADY_CONNECTED);
        }
      }
    } else {
      sendError(CoreDeviceError.DEVICE_CANNOT_BE_NULL, EventTypeEnum.ERROR_DEVICE);
    }
  }

  /**
   * Check the terminal state before device init
   * If state is READY then return true
   * if state is PENDING_INIT or INITIALIZING then return false and send error
   *
   * @return true if the device can be initialized
   */
  private boolean checkTerminalStateForInitDevice() {
    switch (getTerminalContext().getTerminalState()) {
      case INITIALIZING:
      case PENDING_INIT:
        sendError(CoreDeviceError.TERMINAL_NOT_READY, EventTypeEnum.ERROR_DEVICE);
        return false;
      case READY:
        return true;
    }
    // States outside those listed return false without sending an error.
    return false;
  }

  /**
   * Verify states of device before init
   *
   * @return true if the device is disconnected
   */
  private boolean checkDeviceStateForInitDevice() {
    log(LOG_NAME + "DeviceState: " + getTerminalContext().getDeviceState().toString(), LogLevel.LEVEL_INFO);
    switch (getTerminalContext().getDeviceState()) {
      case BUSY:
        sendError(CoreDeviceError.DEVICE_BUSY, EventTypeEnum.ERROR_DEVICE);
        return false;
      case READY:
        sendError(CoreDeviceError.DEVICE_ALREADY_CONNECTED, EventTypeEnum.ERROR_DEVICE);
        return false;
      case CONNECTING:
        sendError(CoreDeviceError.DEVICE_CONNECTING, EventTypeEnum.ERROR_DEVICE);
        return false;
      case INITIALIZING:
        sendError(CoreDeviceError.DEVICE_INITIALIZING, EventTypeEnum.ERROR_DEVICE);
        return false;
      case RELEASING_RESOURCES:
        sendError(CoreDeviceError.DEVICE_RELEASING_RESOURCES, EventTypeEnum.ERROR_DEVICE);
        return false;
      case DISCONNECTED:
        // Only a disconnected device may be initialised; every other listed state sends its own
        // error.
        return true;
      default:
        return false;
    }
  }

  /**
   * Sets the device and lets the plugin manager initialize it.
   *
   * @param device device to initialize
   */
  @Override
  public void startInitDevice(DeviceEnum device, HashMap<String, Object> configuration) {
    super.setDevice(device);
    if ((settings != null) && !device.equals(DeviceEnum.NODEVICE)) {
      // An IDTech device already connected over Bluetooth is not re-initialized
      if (device == DeviceEnum.IDTECH && pluginCallBack != null && pluginCallBack.deviceType == DeviceEnum.IDTECH) {
        // Only a Bluetooth IDTech link is kept; other connection types go through a full
        // initialisation.
        if (pluginCallBack.connectionType == DeviceConnectionType.BLUETOOTH) {
          log("IDTech BT device reconnect, not re-initializing", LogLevel.LEVEL_INFO);
          sendUserMessages(CoreMessage.RECONNECTING);
          return;
        }
      }
      pluginManager.initialize(device, configuration);
    } else if (settings == null) {
      sendError(CoreDeviceError.SETTINGS_MISSING, EventTypeEnum.ERROR_DEVICE);
    }
  }

  @Override
  public void processSale(CoreSale sale) {
    log(LOG_NAME + " processSale ", LogLevel.LEVEL_INFO);
    if (validateFields(sale)) {
      log("Connected device is " + connectedDevice, LogLevel.LEVEL_INFO);
      // These sale types go to the base class whether or not a device is connected. The device
      // check comes before the EBT check, so an EBT sale with a connected device is sent as a card
      // request rather than to the base class.
      if (sale instanceof CoreSaleTrack || sale instanceof CoreSaleEmv || sale instanceof CoreSaleKeyed || sale instanceof CoreAndroidWallet) {
        super.processSale(sale);
      } else if (!connectedDevice.equals(DeviceEnum.NODEVICE)) {
        if (pluginCallBack != null) {
          HashMap<String, Object> map = new HashMap<>();
          map.put("coreSale", sale);
          sendCallback(EventTypeEnum.REQUEST_CARD, map);
        }
      } else if (sale instanceof CoreSaleEbt) {
        super.processSale(sale);
      } else {
        log("processSale: device is not connected", LogLevel.LEVEL_ERROR);
        sendError(CoreError.DEVICE_NOT_CONNECTED, EventTypeEnum.ERROR_SALE);
      }
    }
  }

  boolean validateFields(CoreSale sale) {
    // With delayed auth enabled and a device connected, field validation is skipped and the sale
    // always proceeds.
    if (isDelayedAuthEnabled() && !connectedDevice.equals(DeviceEnum.NODEVICE)) {
      return true;
    }

    boolean isAuth = false;

    CoreUtil.Validator validator = CoreUtil.validateFields(sale, isAuth);
    if (validator.isError()) {
      HashMap map = new HashMap<>();
      map.put("error", validator.getErrorType());
      map.put("message", "Missing field: " + validator.getMissingField());
      // Reported through the controller queue as ERROR_SALE, carrying the validator's error type
      // and the name of the missing field.
      controller.sendToQueue(EventTypeEnum.ERROR_SALE, map);
      return false;
    }
    return true;
  }

  /**
   * Sets the connection timeout used by the Rest Connector.
   *
   * @param timeout value in milliseconds
   * @return true if value has been successfully set
   */
  public boolean setConnectionTimeOut(int timeout) {
    // Static on RestConnector, so the timeout applies to all terminal instances.
    return RestConnector.setConnectionTimeOut(timeout);
  }

  @Override
  public void submitSignature(CoreSignature coreSignature) {
    super.submitSignature(coreSignature);
  }

  public void printReceipt(String receiptToPrint, Context context, Bitmap signature) {
    log(LOG_NAME + " printReceipt ", LogLevel.LEVEL_INFO);
    HashMap<String, Object> map = new HashMap<>();
    map.put("context", context);
    map.put("receipt", receiptToPrint);
    map.put("bitmap", signature);
    sendCallback(EventTypeEnum.PRINT_RECEIPT, map);
  }

  public void printReceipt(HashMap<String, Object> receiptToPrint, Context context, Bitmap signature) {
    log(LOG_NAME + " printReceipt ", LogLevel.LEVEL_INFO);
    HashMap<String, Object> map = new HashMap<>();
    map.put("context", context);
    map.put("receipt", receiptToPrint);
    map.put("bitmap", signature);
    sendCallback(EventTypeEnum.PRINT_RECEIPT, map);
  }

  public LinkedHashMap<String, String> listSupportedDevices() {
    return this.pluginManager.getPaymentDevices();
  }

  /**
   * Set the mode on the terminal and on the pluginManager.
   *
   * @param mode the mode to be used
   */
  @Override
  public void setMode(CoreMode mode) {
    log(LOG_NAME + " setMode ", LogLevel.LEVEL_INFO);
    super.setMode(mode);
    // pluginManager is null until setUp has run, so this needs a prior initialize or the listener
    // constructor.
    pluginManager.setMode(mode);
  }

  /**
   * close transactions in batches and process the relevant ones to be forwarded
   * to be settled.
   */
  public void closeTransactionsBatch() {
    log(LOG_NAME + " closeTransactionsBatch ", LogLevel.LEVEL_INFO);
    HashMap<String, Object> map = new HashMap<>();
    map.put("coreTerminal", this);
    sendCallback(EventTypeEnum.CLOSE_TRANSACTION_BATCH, map);
  }

  /**
   * Transaction Report overloaded method taking String settlementDate parameter
   *
   * @param settlementDate Date in format yyyy-MM-dd
   * @param criterionType  criterion type for filtering
   * @param criterionValue value for filtering by criterionType
   */
  public void getTransactionReports(String settlementDate, String criterionType, String criterionValue) {
    Date date = CoreUtil.parseReportDate(settlementDate);
    getTransactionReports(date, criterionType, criterionValue);
  }

  /**
   * Validates the inputs and requests the transaction report for the given settlement date
   * filtered by criterion type and value.
   *
   * @param settlementDate settlement date of the report
   * @param criterionType  criterion type for filtering
   * @param criterionValue value for filtering by criterionType
   */
  public void getTransactionReports(Date settlementDate, String criterionType, String criterionValue) {
    log(LOG_NAME + " getTransactionReports", LogLevel.LEVEL_INFO);
    // Checked in the order date, criterion type, criterion value; only the first failure is
    // reported.
    if (settlementDate == null) {
      log(LOG_NAME + " settlement date is null or not valid. Please use 'yyyy-MM-dd' format for string input.", LogLevel.LEVEL_INFO);
      sendError(CoreError.DATE_NOT_VALID_FORMAT, EventTypeEnum.ERROR_REPORTING);
    } else if (CoreUtil.isNullOrEmpty(criterionType)) {
      log(LOG_NAME + " criterionType cannot be empty", LogLevel.LEVEL_INFO);
      sendError(CoreError.CRITERION_TYPE_CANNOT_BE_EMPTY, EventTypeEnum.ERROR_REPORTING);
    } else if (CoreUtil.isNullOrEmpty(criterionValue)) {
      log(LOG_NAME + " criterionValue cannot be empty", LogLevel.LEVEL_INFO);
      sendError(CoreError.CRITERION_VALUE_CANNOT_BE_EMPTY, EventTypeEnum.ERROR_REPORTING);
    } else {
      HashMap<String, Object> map = new HashMap<>();
      map.put("settlementDate", settlementDate);
      map.put("criterionType", criterionType);
      map.put("criterionValue", criterionValue);
      map.put("coreTerminal", this);
      sendCallback(EventTypeEnum.TRANSACTION_REPORT, map);
    }
  }

  /**
   * Retrieves the gateway url for the current mode from the resource file (XML)
   *
   * @param context it is used the for getting the resource file
   */
  public String retrieveUrlFromResourceFile(Context context) {
    int res = 0;
    try {
      res = getResourceIfExists(context);
    } catch (Exception e) {
      log("URL Host doesn't exists", LogLevel.LEVEL_ERROR);
      sendError(CoreError.RESOURCE_FILE_WITH_COREPAY_URL_NOT_FOUND, EventTypeEnum.ERROR_SETTINGS);
    }

    if (res != 0) {
      return context.getString(res);
    } else {
      log("URL Host doesn't exists", LogLevel.LEVEL_ERROR);
      sendError(CoreError.RESOURCE_FILE_WITH_COREPAY_URL_NOT_FOUND, EventTypeEnum.ERROR_SETTINGS);
      return null;
    }
  }

  private String retrieveApiKeyFromResourceFile(Context context) {
    // A key already set on the terminal wins, and the resource file is read only when none is set.
    // The result may be null or empty, which callers check.
    if (!CoreUtil.isNullOrEmpty(getApiKey())) {
      return getApiKey();
    } else {
      int res = 0;
      try {
        res = getResourceByTagName(context, "apiKey");
      } catch (Exception e) {
        log("API Key doesn't exists", LogLevel.LEVEL_INFO);
      }

      if (res != 0) {
        String str = context.getString(res);
        if (!CoreUtil.isNullOrEmpty(str)) {
          log("API Key parse: " + CoreUtil.maskApiKey(str), LogLevel.LEVEL_INFO);
        }
        return str;
      } else {
        log("API Key doesn't exists", LogLevel.LEVEL_INFO);
        return null;
      }
    }
  }

  private String retrieveIntegrationIdFromResourceFile(Context context) {
    // Same precedence as the api key. The integrationId resource is preferred over isvToken, and a
    // failed lookup falls through to the next tag.
    if (!CoreUtil.isNullOrEmpty(getIntegrationId())) {
      return getIntegrationId();
    } else {
      int res = 0;
      try {
        res = getResourceByTagName(context, "integrationId");
      } catch (Exception e) {
      }

      if (res == 0) {
        try {
          res = getResourceByTagName(context, "isvToken");
        } catch (Exception e) {
        }
      }

      if (res != 0) {
        String str = context.getString(res);
        if (!CoreUtil.isNullOrEmpty(str)) {
          log("Integration ID parse: " + CoreUtil.maskApiKey(str), LogLevel.LEVEL_INFO);
        }
        return str;
      } else {
        log("Integration ID doesn't exists", LogLevel.LEVEL_INFO);
        return null;
      }
    }
  }

  private int getResourceIfExists(Context context) {

    // TEST prefers gatewayDebugUrl over gatewayTestUrl, and the live mode prefers gatewayUrl over
    // gatewayLiveUrl. DEV has no fallback. Returns 0 when no matching resource exists.
    if (getMode().equals(CoreMode.TEST)) {
      int gatewayDebugUrlRes = getResourceByTagName(context, "gatewayDebugUrl");
      if (gatewayDebugUrlRes == 0) {
        return getResourceByTagName(context, "gatewayTestUrl");
      } else {
        return gatewayDebugUrlRes;
      }
    } else if (getMode().equals(CoreMode.DEV)) {
      return getResourceByTagName(context, "gatewayDevUrl");
    } else {
      int gatewayUrlRes = getResourceByTagName(context, "gatewayUrl");
      if (gatewayUrlRes == 0) {
        return getResourceByTagName(context, "gatewayLiveUrl");
      } else {
        return gatewayUrlRes;
      }
    }
  }

  private int getResourceByTagName(Context context, String tagName) {
    // getIdentifier returns 0 when the app package has no resource with that name and type.
    return context.getResources().getIdentifier(tagName, "string", context.getApplicationInfo().packageName);
  }

  private String getResourceStrValByTagname(Context context, String tagName) {
    int res = getResourceByTagName(context, tagName);
    if (res != 0) {
      return context.getString(res);
    }
    // A missing resource reads as the empty string, so the log setters treat it as not configured.
    return "";
  }

  Context getContext() {
    return context;
  }

  public void setContext(Context context) {
    this.context = context;
  }

  @Override
  public void registerSecureCard(CoreSecureCard coreSecureCard) {
    // The action is remembered so that onCompleteReadSecureCard knows whether to register or
    // update after the device has read the card. With a device connected the card is read first;
    // without one the request goes straight to the base class.
    action = "register";
    log("Connected device is " + connectedDevice, LogLevel.LEVEL_INFO);
    if (!connectedDevice.equals(DeviceEnum.NODEVICE)) {
      if (pluginCallBack != null) {
        pluginCallBack.onRequestSecureCard(coreSecureCard);
      }
    } else {
      super.registerSecureCard(coreSecureCard);
    }
  }

  @Override
  public void editSecureCard(CoreSecureCard coreSecureCard) {
    action = "update";
    log("Connected device is " + connectedDevice, LogLevel.LEVEL_INFO);
    if (!connectedDevice.equals(DeviceEnum.NODEVICE)) {
      if (pluginCallBack != null) {
        pluginCallBack.onRequestSecureCard(coreSecureCard);
      }
    } else {
      super.editSecureCard(coreSecureCard);
    }
  }

  @Override
  public void retrieveSecureCard(String token) {
    // Recorded so that onCompleteReadSecureCard, which ignores "get", does not repeat an earlier
    // register or update.
    action = "get";
    super.retrieveSecureCard(token);
  }

  @Override
  public void deleteSecureCard(CoreSecureCard coreSecureCard) {
    super.deleteSecureCard(coreSecureCard);
  }

  @Override
  public void onCompleteReadSecureCard(CoreSecureCard coreSecureCard) {
    // "get" and unknown actions do nothing here. The action is not cleared, so a later card read
    // repeats the last register or update.
    if (action != null && !action.isEmpty()) {
      switch (action) {
        case "register":
          super.registerSecureCard(coreSecureCard);
          break;
        case "update":
          super.editSecureCard(coreSecureCard);
          break;
      }
    }
  }

  private void setDeviceState(DeviceState state) {
    if (useTerminalContextFeature()) {
      getTerminalContext().setDeviceState(state);
    }
  }

  public boolean useTerminalContextFeature() {
    return this.useTerminalContextFeature.get();
  }

  public void submitCardNumber(String cardNumber){
    log(" submitCardNumber ",LogLevel.LEVEL_INFO);
    if(isPluginNull()) return;
    this.pluginCallBack.onConfirmCardNum(cardNumber);
  }

  public void submitExpiryDate(String expiry){
    log(" submitExpiryDate ",LogLevel.LEVEL_INFO);
    if(isPluginNull()) return;
    this.pluginCallBack.onExpiryDateSubmitted(expiry);
  }

  public void loadFirmware() {
    loadFirmware(null);
  }

  public void loadConfiguration() {
    loadConfiguration(null);
  }

  public void loadAsset() {
    loadAsset(null);
  }

  public void loadRKI() {
    loadRKI(null);
  }

  public void submitCVV(String cvv){
    log(" submitCVV ",LogLevel.LEVEL_INFO);
    if(isPluginNull()) return;
    this.pluginCallBack.onCvvSubmitted(cvv);
  }
}
