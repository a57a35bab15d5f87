package com.selvoza.androidapp.utils;

import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

public class ColorsUtil {
    /**
     * Black on light colors, white on dark ones, split at a relative luminance of 0.5. For example
     * a yellow brand color gets black text and a navy one white text.
     */
    public static int getContrastingTextColor(int color) {
        return ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
