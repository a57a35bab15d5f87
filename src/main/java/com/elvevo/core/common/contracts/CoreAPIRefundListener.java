/*
 * One callback for refund answers, besides the inherited onError.
 */
package com.elvevo.core.common.contracts;

import com.elvevo.core.CoreResponse;

/**
 * Answers to refund requests.
 */
public interface CoreAPIRefundListener extends CoreAPIErrorListener {
    void onRefundResponse(CoreResponse response);
}
