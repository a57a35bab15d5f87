package com.elvevo.core;

/**
 * Source of the audio-jack auto configuration for a phone model. This build knows no such
 * service, so every model gets "", and the reader then runs its own auto configuration
 * (BBPosDevice.AsyncCallWS).
 */
class WebService {

    static String invokeGetAutoConfigString(String manufacturer, String model, String apiVersion, String method) {
        return "";
    }
}
