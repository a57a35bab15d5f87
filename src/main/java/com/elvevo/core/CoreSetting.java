package com.elvevo.core;

/**
 * An entry of a settings list.
 */
public class CoreSetting {
}
