package com.elvevo.core;

/**
 * The totals of a closed batch.
 */
public class CoreClosedBatchSummaryTotals {
}
