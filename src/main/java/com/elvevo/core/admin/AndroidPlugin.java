package com.elvevo.core.admin;

import android.content.Context;

/**
 * A plugin that needs the Android context, e.g. to reach Bluetooth or the audio jack.
 */
public abstract class AndroidPlugin extends Plugin {
    protected Context context;

    public AndroidPlugin(Context context) {
        this.context = context;
    }
}
