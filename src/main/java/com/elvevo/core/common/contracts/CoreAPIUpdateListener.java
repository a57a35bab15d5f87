package com.elvevo.core.common.contracts;

import com.elvevo.core.CoreResponse;

/**
 * Answers to transaction update requests.
 */
public interface CoreAPIUpdateListener extends CoreAPIErrorListener {
    void onRequestUpdateResponse(CoreResponse response);
}
