/* Stand-in for Stripe Terminal Android 4.x (com.stripe:stripeterminal, no longer served; 6.0 differs from the calls). */
package com.stripe.stripeterminal.external.models;

/** Card slot events; the app takes them but does nothing with them, so the stand-in reports none. */
public enum ReaderEvent {
}
