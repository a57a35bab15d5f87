package com.elvevo.core;

import com.elvevo.core.common.enums.Currency;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Terminal settings as the gateway connector gives them (parsed by Gson).
 */
public class CoreSettings {
    private Currency currency;
    private Map<String, Boolean> features;
    private ArrayList<CoreCaCertificate> revokedCaCertificates;
    private CoreSurchargeSettings surchargeSettings;
    private List<CoreTip> tipList;

    public Currency getCurrency() {
        return currency;
    }

    public Map<String, Boolean> getFeatures() {
        return features;
    }

    public ArrayList<CoreCaCertificate> getRevokedCaCertificates() {
        return revokedCaCertificates;
    }

    public CoreSurchargeSettings getSurchargeSettings() {
        return surchargeSettings;
    }

    /**
     * The tips are kept as CoreTip, so Gson builds them as such.
     */
    public List<CoreSetting> getTipList() {
        return tipList == null ? null : new ArrayList<CoreSetting>(tipList);
    }
}
