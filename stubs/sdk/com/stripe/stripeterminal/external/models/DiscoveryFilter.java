/* Stand-in for Stripe Terminal Android 4.x (com.stripe:stripeterminal, no longer served; 6.0 differs from the calls). */
package com.stripe.stripeterminal.external.models;

/** Narrows an Internet discovery; the app passes an empty filter, which keeps the one reader. */
public interface DiscoveryFilter {
}
