package com.elvevo.core.admin;

/**
 * Bluetooth link handed to a plugin that connects through the terminal (only the plugin class
 * com.elvevo.core.Bluepad asks for one; this build has none).
 */
class PluginBluetoothConnector {
    private final TerminalBase terminal;

    PluginBluetoothConnector(TerminalBase terminal) {
        this.terminal = terminal;
    }
}
