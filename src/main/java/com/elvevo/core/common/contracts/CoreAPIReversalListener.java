package com.elvevo.core.common.contracts;

import com.elvevo.core.CoreResponse;

/**
 * Answers to reversal requests made by the app (plugin reversals are not passed on).
 */
public interface CoreAPIReversalListener extends CoreAPIErrorListener {
    void onReversalRetrieved(CoreResponse response);
}
