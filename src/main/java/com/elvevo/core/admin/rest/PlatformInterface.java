package com.elvevo.core.admin.rest;

/**
 * The platform the terminal runs on, as told to the gateway.
 */
public interface PlatformInterface {
    String getUserAgent();
}
