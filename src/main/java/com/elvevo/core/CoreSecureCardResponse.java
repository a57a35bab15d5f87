package com.elvevo.core;

/**
 * The gateway's answer to a secure card request.
 */
public class CoreSecureCardResponse {
}
