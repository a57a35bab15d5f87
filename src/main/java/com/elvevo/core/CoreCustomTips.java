package com.elvevo.core;

import java.util.List;

/**
 * Tip presets the app gives the device: up to three percentages and three amounts.
 */
public class CoreCustomTips {
    private List<CoreTip> percentages;
    private List<CoreTip> amounts;

    public List<CoreTip> getPercentages() {
        return percentages;
    }

    public List<CoreTip> getAmounts() {
        return amounts;
    }
}
