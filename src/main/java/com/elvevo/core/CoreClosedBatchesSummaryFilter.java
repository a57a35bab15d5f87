package com.elvevo.core;

/**
 * Which closed batches to sum up.
 */
public class CoreClosedBatchesSummaryFilter {
}
