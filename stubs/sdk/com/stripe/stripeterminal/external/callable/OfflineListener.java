/* Stand-in for Stripe Terminal Android 4.x (com.stripe:stripeterminal, no longer served; 6.0 differs from the calls). */
package com.stripe.stripeterminal.external.callable;

/** Listener for offline payments; the app passes none, and this stand-in takes no offline payments. */
public interface OfflineListener {
}
