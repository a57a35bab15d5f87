package com.elvevo.core.common.contracts;

import com.elvevo.core.common.enums.CoreError;

/**
 * Common supertype of the listener groups: every group is told of its errors here.
 */
public interface CoreAPIErrorListener {
    void onError(CoreError error, String message);
}
