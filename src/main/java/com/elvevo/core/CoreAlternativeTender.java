package com.elvevo.core;

/**
 * Another way to pay offered with a dual price.
 */
public class CoreAlternativeTender {
}
