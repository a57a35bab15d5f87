package com.elvevo.core;

/**
 * A card range (BIN) lookup answer.
 */
public class CoreBinLookupResponse {
}
