package com.elvevo.core.common.contracts;

import com.elvevo.core.CoreSettings;

/**
 * Terminal settings once retrieved and parsed.
 */
public interface CoreAPISettingsListener extends CoreAPIErrorListener {
    void onSettingsRetrieved(CoreSettings settings);
}
