package com.elvevo.core;

import com.elvevo.core.common.enums.InputMethod;

import java.util.ArrayList;

/**
 * The gateway's answer to a sale, with how the card was read and the EMV tags for the chip.
 */
public class CoreSaleResponse extends CoreResponse {
    private InputMethod inputMethod;
    private ArrayList<CoreEmvTag> emvTags;

    public void setInputMethod(InputMethod inputMethod) {
        this.inputMethod = inputMethod;
    }

    public ArrayList<CoreEmvTag> getEmvTags() {
        return emvTags;
    }

    public void setEmvTags(ArrayList<CoreEmvTag> emvTags) {
        this.emvTags = emvTags;
    }
}
