package com.elvevo.core.common.contracts;

/**
 * The whole listener the app implements: every group, and the log messages.
 */
public interface CoreAPIListener extends CoreAPIDeviceListener, CoreAPIReportingListener, CoreAPISaleListener, CoreAPISecureCardListener,
        CoreAPISettingsListener, CoreAPIRefundListener, CoreAPIReversalListener, CoreAPIUpdateListener,
        CoreAPIMessageListener, CoreAPILogsListener {

}
