package com.elvevo.core;

/**
 * A change of the terminal's settings at the gateway.
 */
public class CoreTerminalUpdate {
}
