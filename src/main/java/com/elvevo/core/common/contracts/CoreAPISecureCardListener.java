package com.elvevo.core.common.contracts;

import com.elvevo.core.CoreSecureCardResponse;

/**
 * Answers to secure card (token) requests.
 */
public interface CoreAPISecureCardListener extends CoreAPIErrorListener {
    void onSecureCardResponse(CoreSecureCardResponse response);
}
