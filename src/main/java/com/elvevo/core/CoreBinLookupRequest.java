package com.elvevo.core;

/**
 * A card range (BIN) lookup request.
 */
public class CoreBinLookupRequest {
}
