package com.elvevo.core;

/**
 * The summaries of closed batches.
 */
public class CoreClosedBatchesDataResponse {
}
