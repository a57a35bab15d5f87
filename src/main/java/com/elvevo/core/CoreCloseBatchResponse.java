package com.elvevo.core;

/**
 * The answer to closing the batch.
 */
public class CoreCloseBatchResponse {
}
