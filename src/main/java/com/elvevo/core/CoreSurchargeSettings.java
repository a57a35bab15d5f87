package com.elvevo.core;

/**
 * Whether the gateway account takes surcharges.
 */
public class CoreSurchargeSettings {
    private Boolean enable;

    public Boolean getEnable() {
        return enable;
    }
}
