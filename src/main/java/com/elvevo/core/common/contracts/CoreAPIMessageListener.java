/*
 * One callback for user messages, besides the inherited onError.
 */
package com.elvevo.core.common.contracts;

import com.elvevo.core.common.enums.CoreMessage;

/**
 * Messages for the user.
 */
public interface CoreAPIMessageListener extends CoreAPIErrorListener {
    void onMessage(CoreMessage message);
}
