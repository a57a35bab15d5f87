package com.elvevo.core;

/**
 * A sale paid with an Android wallet.
 */
public class CoreAndroidWallet extends CoreSale {
    CoreAndroidWallet() {
    }
}
