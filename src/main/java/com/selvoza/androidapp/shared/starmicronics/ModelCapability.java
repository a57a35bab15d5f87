package com.selvoza.androidapp.shared.starmicronics;

import com.selvoza.androidapp.utils.StarUtil;
import com.starmicronics.starioextension.StarIoExt;

/**
 * What each Star printer model the app prints to understands.
 */
public class ModelCapability {

    /**
     * The command emulation of a model: the SM-T300i takes ESC/POS mobile commands; any other
     * model gets Star graphic mode, which every Star printer prints.
     */
    public static StarIoExt.Emulation getEmulation(int model) {
        switch (model) {
            case StarUtil.SM_T300I_T300:
                return StarIoExt.Emulation.EscPosMobile;
            default:
                return StarIoExt.Emulation.StarGraphic;
        }
    }
}
