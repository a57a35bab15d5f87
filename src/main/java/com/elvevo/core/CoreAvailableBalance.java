package com.elvevo.core;

/**
 * A balance left on a card.
 */
public class CoreAvailableBalance {
}
