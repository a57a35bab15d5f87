/*
 * Declares an empty final class with no fields or methods.
 */
package com.selvoza.androidapp.ui.sell;

public final class SellFragmentBackport {
}
