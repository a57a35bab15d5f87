/* Stand-in for Stripe Terminal Android 4.x (com.stripe:stripeterminal, no longer served; 6.0 differs from the calls). */
package com.stripe.stripeterminal.external.models;

/** Reader models: the stand-in finds a Stripe M2 over Bluetooth or USB and a WisePOS E on the Internet. */
public enum DeviceType {
    CHIPPER_2X, STRIPE_M2, WISEPOS_E
}
