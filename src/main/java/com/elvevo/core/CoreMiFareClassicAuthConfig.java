package com.elvevo.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Keys a device uses to read MiFare Classic loyalty cards: one global key, and keys for given
 * blocks.
 */
public class CoreMiFareClassicAuthConfig {

    /**
     * Which MiFare Classic key (A or B) a key value is.
     */
    public enum CoreMiFareClassicKeyMode {
        KEY_A,
        KEY_B
    }

    /**
     * A key and the blocks it opens.
     */
    public static class CoreMiFareClassicSectorKeyConfig {
        private final CoreMiFareClassicKeyMode keyMode;
        private final String keyValue;
        private final short[] blocks;

        public CoreMiFareClassicSectorKeyConfig(CoreMiFareClassicKeyMode keyMode, String keyValue, short[] blocks) {
            this.keyMode = keyMode;
            this.keyValue = keyValue;
            this.blocks = blocks;
        }
    }

    private CoreMiFareClassicKeyMode globalKeyMode;
    private String globalKeyValue;
    private final List<CoreMiFareClassicSectorKeyConfig> sectorKeyConfigs = new ArrayList<>();

    public void setGlobalKeyMode(CoreMiFareClassicKeyMode globalKeyMode) {
        this.globalKeyMode = globalKeyMode;
    }

    public void setGlobalKeyValue(String globalKeyValue) {
        this.globalKeyValue = globalKeyValue;
    }

    public void addSectorKeyConfig(CoreMiFareClassicSectorKeyConfig sectorKeyConfig) {
        sectorKeyConfigs.add(sectorKeyConfig);
    }
}
